package app.download

import app.player2.PlayerDrmConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Runs on cancellation or completion. The cause is ignored.
 */
class DownloadCancelHandler(
    private val jobRef: Ref.ObjectRef<androidx.media3.exoplayer.offline.k_2?>,
    private val callbackRef: Ref.ObjectRef<Any?>,
    private val request: PlayerDrmConfig,
    scope: CoroutineScope
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        val helper = jobRef.element
        if (helper != null) {
            val pending = helper.k
            // The flag means the message is sent at most once, even if this runs again.
            if (pending != null && !pending.y) {
                pending.y = true
                pending.u.sendEmptyMessage(4)
            }
            helper.d.a()
            helper.e.release()
        }
        // Once cleared, a repeated call skips the helper steps. The offline license is still
        // released on every call.
        jobRef.element = null
        releaseOfflineLicense(callbackRef, request)
    }
}
