package app.download

import androidx.media3.exoplayer.offline.DownloadHelper
import h6.DownloadManager
import app.player2.PlayerDrmConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Runs on cancellation or completion. The cause is ignored.
 */
class DownloadCancelHandler(
    private val jobRef: Ref.ObjectRef<DownloadHelper?>,
    private val callbackRef: Ref.ObjectRef<Any?>,
    private val request: PlayerDrmConfig?,
    scope: CoroutineScope
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // DownloadHelper.release sends its media release message at most once, even if this runs
        // again.
        jobRef.element?.release()
        // Once cleared, a repeated call skips the helper steps. The offline license is still
        // released on every call.
        jobRef.element = null
        DownloadManager.releaseKeySet(callbackRef, request)
    }
}

