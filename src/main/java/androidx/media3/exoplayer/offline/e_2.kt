package androidx.media3.exoplayer.offline

import android.graphics.Typeface
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.util.Consumer
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.offline.DownloadHelper as k_2
import app.download.UrlBuilder
import app.player2.AssSubtitleCanvas
import app.player2.PlayerDrmConfig
import app.player2.VideoPlayerManager
import h6.DownloadManager as DownloadQueue
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

private typealias ValueConsumer = Consumer<MediaLoadData>

/** Runs one of several small tasks, chosen by [o], on the objects [p] and [q]. */
class e_2 : Runnable {
    /**
     * Selects the branch in run(); any other value does nothing.
     */
    @JvmField
    val o: Int
    @JvmField
    val p: Any?
    @JvmField
    val q: Any?

    constructor(target: Any?, kind: Int, payload: Any?) {
        o = kind
        p = target
        q = payload
    }

    override fun run() {
        when (o) {
            0 -> {
                val downloader = p as k_2
                val params = q as UrlBuilder
                params.prepareDownloadHelper(downloader, false)
            }
            1 -> {
                // Run by the helper callback's onPrepareError, with the callback itself as p.
                val params = p as UrlBuilder
                val error = q as IOException
                Log.e("DownloadQueue", "Failed to prepare " + (params.scheme as String?) + " helper", error)
                // The license is released before the download is cancelled, after the failure has
                // been logged.
                @Suppress("UNCHECKED_CAST")
                DownloadQueue.releaseKeySet(
                    params.encodedPathSegments as Ref.ObjectRef<Any?>,
                    params.encodedPassword as PlayerDrmConfig,
                )
                @Suppress("UNCHECKED_CAST")
                DownloadQueue.resumeOnce(
                    params.encodedFragment as CancellableContinuation<DownloadRequest?>,
                    params.encodedQueryNamesAndValues as Ref.ObjectRef<Any?>,
                    null,
                )
            }
            19 -> {
                (p as ResourcesCompat.FontCallback).onFontRetrieved(q as Typeface)
            }
            25 -> {
                val view = p as View
                val state = q as VideoPlayerManager
                // Scaling is centred, e.g. a 200 px wide view gets pivotX 100.
                view.pivotX = view.width / 2.0f
                view.pivotY = view.height / 2.0f
                view.scaleX = state.playbackSpeed
                view.scaleY = state.pitch
                if (view is AssSubtitleCanvas) {
                    view.setSubtitleScale(state.volume)
                }
            }
            26 -> {
                (p as ValueConsumer).accept(q as MediaLoadData)
            }
        }
    }
}
