/*
 * Defers one of several small actions as a Runnable: the integer kind picks a branch in run, which
 * casts the target and payload to the types that branch expects and calls into them. The branches
 * prepare a download helper, log a failed preparation and resume the waiting coroutine with null,
 * forward media-metrics events to a playback session, release a MediaDrm into a settable future,
 * deliver a retrieved font, apply video scale to a view, and pass a value to a consumer or a seek
 * map to an extractor output. A target or payload of the wrong type throws ClassCastException.
 */
package androidx.media3.exoplayer.offline

import android.graphics.Typeface
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.util.Consumer
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.offline.DownloadHelper
import app.download.UrlBuilder
import app.player2.AssSubtitleCanvas
import app.player2.PlayerDrmConfig
import app.player2.VideoPlayerManager
import h6.DownloadManager as DownloadQueue
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import android.media.MediaDrm as MediaDrmHolder
import android.media.metrics.PlaybackSession as MetricsReporter
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap as SeekPositionMap
import androidx.work.impl.utils.futures.SettableFuture

private typealias ValueConsumer = Consumer<MediaLoadData>
private typealias SettableTask = SettableFuture<Any?>

// The names the library branches read their public types by.
private val MetricsReporter.playbackSession: MetricsReporter get() = this
private val MediaDrmHolder.mediaDrm: MediaDrmHolder get() = this
/**
 * A null map throws NullPointerException from the !! before seekMap is reached.
 */
private fun ExtractorOutput.setSeekMap(map: SeekPositionMap?) = seekMap(map!!)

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
        // The arguments arrive as target, kind, payload but are stored as o, p, q, so call sites
        // must pass the kind second.
        o = kind
        p = target
        q = payload
    }

    override fun run() {
        when (o) {
            0 -> {
                // Kind 0 hands the helper back to the builder for preparation, passing false as
                // the second argument.
                val downloader = p as DownloadHelper
                val params = q as UrlBuilder
                params.prepareDownloadHelper(downloader, false)
            }
            1 -> {
                // Run by the helper callback's onPrepareError, with the callback itself as p.
                val params = p as UrlBuilder
                val error = q as IOException
                Log.e("DownloadQueue", "Failed to prepare " + (params.scheme as String?) + " helper", error)
                // The held key set is released first, then the waiting continuation is resumed
                // with null, so the caller gets no DownloadRequest from this failed preparation.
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
            8 -> {
                // Kinds 8 to 12 each forward one metrics object type to the matching report method
                // of the playback session.
                val reporter = p as MetricsReporter
                val event = q as TrackChangeEvent
                reporter.playbackSession.reportTrackChangeEvent(event)
            }
            9 -> {
                val reporter = p as MetricsReporter
                val event = q as NetworkEvent
                reporter.playbackSession.reportNetworkEvent(event)
            }
            10 -> {
                val reporter = p as MetricsReporter
                val event = q as PlaybackErrorEvent
                reporter.playbackSession.reportPlaybackErrorEvent(event)
            }
            11 -> {
                val reporter = p as MetricsReporter
                val metrics = q as PlaybackMetrics
                reporter.playbackSession.reportPlaybackMetrics(metrics)
            }
            12 -> {
                val reporter = p as MetricsReporter
                val event = q as PlaybackStateEvent
                reporter.playbackSession.reportPlaybackStateEvent(event)
            }
            17 -> {
                val holder = p as MediaDrmHolder
                val result = q as SettableTask
                // The future is completed on both paths, with null after a successful release or
                // with the thrown error, so a waiter on it is not left pending.
                try {
                    holder.mediaDrm.release()
                    result.set(null)
                } catch (error: Throwable) {
                    result.setException(error)
                }
            }
            19 -> {
                (p as ResourcesCompat.FontCallback).onFontRetrieved(q as Typeface)
            }
            25 -> {
                val view = p as View
                val state = q as VideoPlayerManager
                // Pivoting at the centre makes scaling grow or shrink the view around its middle;
                // a 1080-pixel-wide view gets pivotX 540.
                view.pivotX = view.width / 2.0f
                view.pivotY = view.height / 2.0f
                view.scaleX = state.videoScaleX
                view.scaleY = state.videoScaleY
                // Only a subtitle canvas also takes the subtitle scale; other views get just the x
                // and y scale.
                if (view is AssSubtitleCanvas) {
                    view.setSubtitleScale(state.subtitleScale)
                }
            }
            26 -> {
                (p as ValueConsumer).accept(q as MediaLoadData)
            }
            27 -> {
                (p as ExtractorOutput).setSeekMap(q as SeekPositionMap?)
            }
        }
    }
}
