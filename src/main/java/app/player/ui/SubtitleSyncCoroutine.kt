package app.player.ui

import com.lordedex.app.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Bloco de coroutine que lê a URL e o mapa capturados e não produz resultado.
 */
internal fun readUrlBlock(
    activity: PlayerActivity,
    urlRef: Ref.ObjectRef<String>,
    valuesRef: Ref.ObjectRef<Map<String, String>>
): suspend CoroutineScope.() -> Any? = {
    val url = urlRef.element
    val values = valuesRef.element
    null
}
