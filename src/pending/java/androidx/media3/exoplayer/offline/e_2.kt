package androidx.media3.exoplayer.offline

import analytics.MetricsReporter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.AudioManager
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.media3.ui.PlayerView
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.AudioEventListener
import audio.AudioTrackConfig
import audio.AudioTrackRenderer
import audio.EventRunnable
import app.bridge.DelegateWrapper
import compat.ForegroundUpdater
import concurrent.ObservableFuture
import concurrent.SettableTask
import constraints.ConstraintTracker
import controllers.ConstraintController
import core.AuthRepository
import core.CategoryItem
import core.GuardedTask
import app.dispatch.PlaybackTrackHolder
import app.download.SearchLoadContinuation
import app.download.UrlBuilder
import drm.MediaDrmHolder
import drm.PreacquiredSessionReference
import effects.ViewStateApplier
import executor.SerialTaskQueue
import extractor.SeekPositionMap
import flow.StateFlowCollector
import fonts.StateHandler
import futures.CancelledState
import futures.ResultFuture
import kotlin.jvm.internal.p_2
import logging.WorkLogTags
import media.MediaSource
import media.PeriodTimeline
import media.Timeline
import app.player.ActionRunnable
import app.player.MediaPlayerEngine
import player.MediaSourceHolder
import player.PlaybackInfo
import player.PlaybackInfoUpdate
import player.PlaylistTimeline
import app.player2.AssSubtitleCanvas
import app.player2.PlayerDrmConfig
import app.player2.VideoPlayerManager
import playlist.PlaylistInfo
import playlist.PlaylistRefresher
import playlist.PlaylistSource
import results.RetryResult
import scheduling.WorkProcessor
import scheduling.WorkRunner
import sound.Closer
import source.MediaLoadData
import source.ProgressiveSourcePeriod
import tracker.PlaylistBundle
import transition.StateChange
import transition.SuccessResult
import util.Checks
import util.Latch
import util.ValueConsumer
import util.VersionInfo
import app.work2.ListenerWrapper
import app.work2.WorkGenerationalId
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Future

/** Runs one of several small tasks, chosen by [o], on the objects [p] and [q]. */
class e_2 : Runnable {
    /**
     * Selects the branch in run(); any value outside 0..28 takes the last branch.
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

    /**
     * Fixes the kind to 23; stateChange is not stored.
     */
    constructor(operations: ArrayList<*>?, operation: SuccessResult?, stateChange: StateChange?) {
        o = 23
        p = operations
        q = operation
    }

    override fun run() {
        when (o) {
            0 -> {
                val downloader = p as k_2
                val params = q as UrlBuilder
                params.prepareDownloadHelper(downloader, false)
            }
            1 -> {
                val downloader = p as k_2
                val error = q as IOException
                val params = downloader.j
                Log.e("DownloadQueue", "Failed to prepare " + (params.scheme as String?) + " helper", error)
                // The license is released before the download is cancelled, after the failure has
                // been logged.
                SearchLoadContinuation.releaseOfflineLicense(
                    params.pathSegments as p_2,
                    params.encodedPassword as PlayerDrmConfig,
                )
                SearchLoadContinuation.cancelDownload(
                    params.fragment as StateFlowCollector,
                    params.queryNamesAndValues as p_2,
                    null,
                )
            }
            2 -> {
                val source = p as w_2
                y_2.a(q as y_2?, source.b.m)
            }
            3 -> {
                val helper = p as DelegateWrapper
                val timeline = q as Timeline?
                @Suppress("UNCHECKED_CAST")
                val holders = (helper.delegate as AuthRepository).eventDispatcher.listenerAndHandlers
                        as CopyOnWriteArraySet<PlaybackTrackHolder>
                // Each listener is notified on its own executor, not on this thread.
                for (holder in holders) {
                    val listener = holder.listener
                    holder.executor.execute(ActionRunnable(holder, listener, timeline, 7))
                }
            }
            4 -> {
                val holder = p as CategoryItem
                val task = q as GuardedTask
                // Only Exceptions go to the holder's handler; Errors propagate.
                try {
                    task.run()
                } catch (e: Exception) {
                    holder.handleError(e)
                }
            }
            5 -> {
                (p as WorkProcessor).onExecuted(q as WorkGenerationalId?, false)
            }
            6 -> {
                val runner = p as WorkRunner
                val future: Future<*> = q as ObservableFuture<*>
                // The inner future is cancelled with interruption only when the outer result was
                // cancelled.
                if (runner.resultFuture.state is CancelledState) {
                    future.cancel(true)
                }
            }
            7 -> {
                val player = p as MediaPlayerEngine
                val update = q as PlaybackInfoUpdate
                // Acks from this update are subtracted first. The update is applied only once the
                // count reaches zero, but a discontinuity it reports is still recorded.
                player.pendingOperationAcks -= update.operationAcks
                val remainingAcks = player.pendingOperationAcks
                if (update.hasDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val newPlaybackInfo = update.playbackInfo as PlaybackInfo
                    val newTimeline = newPlaybackInfo.timeline
                    // When the timeline goes from non-empty to empty, masking is reset to window
                    // index -1 at position 0.
                    if (!player.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        val timelines = Arrays.asList(*(newTimeline as PlaylistTimeline).childTimelines)
                        // There must be one child timeline per media source holder, otherwise this
                        // throws before any holder is updated.
                        Checks.checkState(timelines.size == player.mediaSourceHolders.size)
                        for (index in timelines.indices) {
                            (player.mediaSourceHolders[index] as MediaSourceHolder).timeline =
                                timelines[index] as PeriodTimeline
                        }
                    }
                    var positionChanged = true
                    // Long.MIN_VALUE + 1; it is passed unchanged when no position change is
                    // reported.
                    var discontinuityPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        // Same period and a content position equal to the old position count as no
                        // change, even though a discontinuity is pending.
                        if (newPlaybackInfo.periodId == player.playbackInfo.periodId &&
                            newPlaybackInfo.contentPositionUs == player.playbackInfo.positionUs
                        ) {
                            positionChanged = false
                        }
                        if (positionChanged) {
                            if (!newTimeline.isEmpty() && !newPlaybackInfo.periodId.isAd()) {
                                val periodId = newPlaybackInfo.periodId
                                val contentPositionUs = newPlaybackInfo.contentPositionUs
                                val periodUid = periodId.periodUid
                                val period = player.period
                                newTimeline.getPeriodByUid(periodUid, period)
                                // Converts to a window-relative position, e.g. content 5_000_000
                                // us plus positionInWindow 2_000_000 us gives 7_000_000 us.
                                discontinuityPositionUs = contentPositionUs + period.positionInWindowUs
                            } else {
                                discontinuityPositionUs = newPlaybackInfo.contentPositionUs
                            }
                        }
                    } else {
                        discontinuityPositionUs = -9223372036854775807L
                        positionChanged = false
                    }
                    // Cleared before the update is dispatched, so the next batch of updates starts
                    // without a pending discontinuity.
                    player.pendingDiscontinuity = false
                    player.updatePlaybackInfo(
                        newPlaybackInfo,
                        1,
                        positionChanged,
                        player.pendingDiscontinuityReason,
                        discontinuityPositionUs,
                        -1,
                        false,
                    )
                }
            }
            8 -> {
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
            13 -> {
                val dispatcher = p as ListenerWrapper
                val name = q as String?
                val listener = dispatcher.listener as AudioEventListener
                val sdkInt = VersionInfo.sdkInt
                listener.onDecoderReleased(name)
            }
            14 -> {
                val wrapper = p as DelegateWrapper
                val config = q as AudioTrackConfig?
                val dispatcher = (wrapper.delegate as AudioTrackRenderer).eventDispatcher
                val handler = dispatcher.handler as Handler?
                if (handler != null) {
                    handler.post(EventRunnable(dispatcher, config, 1))
                }
            }
            15 -> {
                val queue = p as SerialTaskQueue
                val task = q as Runnable
                // The next queued task is scheduled even if this one throws, so the queue never
                // stalls.
                try {
                    task.run()
                } finally {
                    queue.scheduleNext()
                }
            }
            16 -> {
                val reference = p as PreacquiredSessionReference
                val format = q as MediaSource?
                val manager = reference.manager
                // A session is acquired only while the manager has outstanding prepare calls and
                // the reference is not released.
                if (manager.prepareCallsCount != 0 && !reference.isReleased) {
                    // Throws if prepare calls are counted but no playback looper is set.
                    val looper = manager.playbackLooper!!
                    reference.session = manager.acquireSession(looper, reference.eventDispatcher, format, false)
                    manager.preacquiredSessionReferences.add(reference)
                }
            }
            17 -> {
                val holder = p as MediaDrmHolder
                val result = q as SettableTask
                // The result is always completed, either with null or with the release error.
                try {
                    holder.mediaDrm.release()
                    result.set(null)
                } catch (error: Throwable) {
                    result.setException(error)
                }
            }
            18 -> {
                PlayerView.a(p as PlayerView?, q as Bitmap?)
            }
            19 -> {
                (p as StateHandler).onTypefaceLoaded(q as Typeface?)
            }
            20 -> {
                val refresher = p as PlaylistRefresher
                val playlist = q as PlaylistInfo
                val callback = refresher.callback
                val uri = playlist.uri
                ((callback.delegate as PlaylistSource).tracker.playlistBundles[uri] as PlaylistBundle).loadPlaylist(true)
            }
            21 -> {
                @Suppress("UNCHECKED_CAST")
                val controllers = p as List<ConstraintController>
                val tracker = q as ConstraintTracker
                for (controller in controllers) {
                    val state = tracker.currentState
                    controller.currentValue = state
                    controller.updateCallback(controller.callback, state)
                }
            }
            22 -> {
                val bundle = p as PlaylistBundle
                val uri = q as Uri?
                bundle.loadPending = false
                bundle.loadPlaylistImmediately(uri)
            }
            23 -> {
                @Suppress("UNCHECKED_CAST")
                val operations = p as ArrayList<SuccessResult>
                val operation = q as SuccessResult
                // Runs only if the operation is still listed, so the final state is applied at
                // most once per operation.
                if (operations.contains(operation)) {
                    operations.remove(operation)
                    val view = operation.fragment.rootView
                    val finalState = operation.finalState
                    ViewStateApplier.applyState(view, finalState)
                }
            }
            24 -> {
                val updater = p as ForegroundUpdater
                val resultFuture = q as ResultFuture
                // If the foreground future was cancelled, the result is cancelled instead of
                // starting the work.
                if (updater.future.state !is CancelledState) {
                    resultFuture.setFuture(updater.worker.startWork())
                } else {
                    resultFuture.cancel(true)
                }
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
                (p as ValueConsumer).accept(q as MediaLoadData?)
            }
            27 -> {
                (p as ProgressiveSourcePeriod).setSeekMap(q as SeekPositionMap?)
            }
            28 -> {
                val worker = p as ConstraintTrackingWorker
                val innerFuture = q as ObservableFuture<*>?
                synchronized(worker.t) {
                    if (worker.u) {
                        val future = worker.future
                        val tag = WorkLogTags.tag
                        future.set(RetryResult())
                    } else {
                        worker.future.setFuture(innerFuture)
                    }
                }
            }
            else -> {
                // Fallback for every unlisted kind; the latch opens only after the audio service
                // is stored.
                val context = p as Context
                val latch = q as Latch
                Closer.audioManager = context.getSystemService("audio") as AudioManager?
                latch.open()
            }
        }
    }
}
