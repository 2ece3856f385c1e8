package app.player

import android.support.v4.media.session.a_2
import android.util.Pair
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import analytics.BannerBinding
import analytics.EventDispatcher
import app.auth.AppHelpers
import app.dispatch.MediaEvent
import app.dispatch.PlaybackTrackHolder
import app.dispatch.SourceListener
import app.dispatch.VideoEventListener
import app.tv.ui.HomeFragment
import app.ui.listeners.SurfaceCallback
import app.work2.ListenerWrapper
import collect.ListBuilder
import collect.ListFactory
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import common.MediaSource
import common.Period
import common.Timeline
import compat.Closer
import drm.ErrorInfo
import drm.ErrorListener
import emoji.FontCallback
import emoji.FontLoadState
import emoji.FontProvider
import fonts.EmojiFontTask
import graphics.SurfaceSyncGroups
import http.Call
import http.CallbackDispatch
import http.Response
import kotlin.jvm.internal.Ref
import playback.AudioSinkListener
import playback.SurfaceCompat
import source.MediaItem
import surface.SurfaceFactory
import surface.SurfaceHolderGroup
import text.CharSequences
import transition.AnimationInfo
import transition.TransitionHost
import util.Checks
import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor

/** Runs one of several deferred actions, selected by [discriminator], against its three arguments. */
internal class ActionRunnable(
    private val arg1: Any,
    private val arg2: Any,
    private val arg3: Any,
    private val discriminator: Int
) : Runnable {

    override fun run() {

        when (discriminator) {
            0 -> {
                val self = arg1 as AuthSuccess
                val builder = arg2 as ListBuilder
                val selected = arg3 as MediaItem
                val success = self.dispatcher
                val queue = builder.build()
                val bindingholder = success.queueTracker
                val playerContext = success.player
                // The queue is stored as a copy of the built list.
                bindingholder.queue = ListFactory.copyOf(queue)
                // An empty queue leaves the previous playing and reading items untouched.
                if (!queue.isEmpty()) {
                    bindingholder.playing = queue[0] as MediaItem?
                    bindingholder.reading = selected
                }
                // The current item is resolved only when none is set, so an existing one survives
                // a queue change.
                if (bindingholder.current as MediaItem? == null) {
                    bindingholder.current = BannerBinding.resolveCurrent(
                        playerContext,
                        bindingholder.queue as ListFactory?,
                        bindingholder.playing as MediaItem?,
                        bindingholder.period as Period?
                    )
                }
                // Runs last so the update sees the new queue and current item.
                bindingholder.update((playerContext as PlayerImpl).currentTimeline())
            }

            1 -> {
                val self = arg1 as EventBridge
                // Either pair element may be null. The first must be an Int and the second a
                // MediaItem.
                val pair = arg2 as Pair<*, *>
                val exoException = arg3 as Exception
                (self.parent.listener as EventDispatcher)
                    .onSessionError(pair.first as Int?, pair.second as MediaItem?, exoException)
            }

            2 -> {
                val self = arg1 as EmojiFontTask
                val request = arg2 as a_2
                val session = arg3 as ThreadPoolExecutor
                try {
                    // A null config throws here, and the catch below reports it to the request.
                    val metadata = Closer.createConfig(self.context)
                        ?: throw RuntimeException(
                            "EmojiCompat font provider not available on this device."
                        )
                    val provider = metadata.loader as FontLoadState
                    // The executor is assigned under the provider's lock.
                    synchronized(provider.lock) {
                        provider.executor = session
                    }
                    (metadata.loader as FontProvider).load(FontCallback(request, session))
                } catch (t: Throwable) {
                    // On any failure the request gets the error. The executor is shut down, since
                    // no load will run on it.
                    request.O(t)
                    session.shutdown()
                }
            }

            3 -> {
                val wrapper = arg1 as ListenerWrapper
                val source = arg2 as MediaSource
                val listener = arg3 as Callback
                (wrapper.target as AudioSinkListener)
                    .onInputChanged(source, listener)
            }

            4 -> {
                val self = arg1 as ErrorInfo
                val listener = arg2 as ErrorListener
                val e = arg3 as Exception
                listener.onSessionError(self.windowIndex, self.periodId, e)
            }

            5 -> {
                val self = arg1 as SurfaceHolderGroup
                val useFrameRateApi = arg2 as SurfaceView
                val onSynced = arg3 as androidx.lifecycle.i0_2
                // Null while the view is not attached to a window. In that case nothing runs,
                // including onSynced.
                val rootSurfaceControl = useFrameRateApi.rootSurfaceControl
                if (rootSurfaceControl != null) {
                    val newSyncGroup = SurfaceSyncGroups.create()
                    self.syncGroup = newSyncGroup
                    // Throws if the surface control could not be added to the new sync group.
                    Checks.checkState(
                        newSyncGroup
                            .add(rootSurfaceControl, SurfaceCallback())
                    )
                    // Runs after the surface joins the sync group and before the transaction is
                    // applied.
                    onSynced.run()
                    SurfaceCompat.applyTransaction(
                        rootSurfaceControl, SurfaceFactory.newTransaction()
                    )
                }
            }

            6 -> {
                val self = arg1 as TransitionHost
                val mRead = arg2 as View
                val animationInfo = arg3 as AnimationInfo
                // The view transition ends before the animation info is marked complete.
                self.container.endViewTransition(mRead)
                animationInfo.complete()
            }

            7 -> {
                val self = arg1 as PlaybackTrackHolder
                val listener = arg2 as SourceListener
                val message = arg3 as Timeline
                val source = self.source
                // Throws if the holder has no source when the event is delivered.
                Checks.checkNotNull(source)
                listener.onEvent(MediaEvent(message, source))
            }

            8 -> {
                val wrapper = arg1 as ListenerWrapper
                val source = arg2 as MediaSource
                val listener = arg3 as Callback
                (wrapper.target as VideoEventListener)
                    .onInputChanged(source, listener)
            }

            9 -> {
                val self = arg1 as HomeFragment
                val text = arg2 as TextView
                val displayName = arg3 as CharSequence
                // Skipped when the binding is gone, the view is detached, or the text already
                // matches. Equal text is not set again.
                if (self.binding != null && text.isAttachedToWindow && !CharSequences.contentEquals(
                        text.text,
                        displayName
                    )
                ) {
                    text.text = displayName
                }
            }

            10 -> {
                val self = arg1 as TextView
                val prevBufferedPosition = arg2 as Ref.LongRef
                val prevCurrentTimelineWindowCount = arg3 as Ref.IntRef
                // Hides the view and resets both counters to zero for the next round.
                self.visibility = View.GONE
                prevBufferedPosition.element = 0L
                prevCurrentTimelineWindowCount.element = 0
            }

            11 -> {
                val self = arg1 as PremiumPackagesActivity
                val target = arg2 as ImageView
                val verificationUri = arg3 as String
                // The QR side is 78% of the screen width, but never below 720 px. At width 1080
                // the side is 842 px. At width 800, 624 is raised to 720.
                val sidePx = (self.resources.displayMetrics.widthPixels * 0.78f).toInt()
                val size = if (sidePx < 720) 720 else sidePx
                val bitmap = AppHelpers.encodeQrCode(size, verificationUri)
                target.setImageBitmap(bitmap)
            }

            12 -> {
                val wrapper = arg1 as ListenerWrapper
                val originalFailure = arg2 as CallbackDispatch
                val callback = arg3 as Response
                val call = wrapper.target as Call
                // A canceled call is reported as a failure with IOException("Canceled"), even
                // though a response arrived. onResponse is not called.
                if (call.interceptor.isCanceled()) {
                    originalFailure.onFailure(call, IOException("Canceled"))
                    return
                }
                originalFailure.onResponse(call, callback)
            }

            else -> {
                // Covers every discriminator outside 0..12, including negative ones.
                val wrapper = arg1 as ListenerWrapper
                val callback = arg2 as CallbackDispatch
                val failure = arg3 as Throwable
                callback.onFailure(wrapper.target as Call, failure)
            }
        }
    }


}
