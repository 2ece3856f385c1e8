/*
 * Packs five unrelated deferred actions into one Runnable. The constructor stores three untyped
 * arguments and a selector, and run() casts the arguments to whatever the selected branch expects.
 * The branches forward a DRM session error to a listener, update a home-screen label, hide a text
 * view while zeroing two shared counters, draw a QR code into an image view, and deliver an okhttp
 * response or a cancellation failure to a callback. A selector with no branch does nothing.
 * Callers must pass arguments in the order their branch casts them, or run() fails with
 * ClassCastException.
 */
package app.player

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher
import app.auth.AppHelpers
import app.tv.ui.HomeFragment
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import kotlin.jvm.internal.Ref
import java.io.IOException
import okhttp3.Call
import okhttp3.Call as ListenerWrapper
import okhttp3.Callback as CallbackDispatch
import okhttp3.Response

// The names the branches read their public types by: the okhttp call is its own wrapper.
private val ListenerWrapper.target: Call get() = this
/**
 * Identity accessor, so the cancellation check below reads the same call that is handed to the
 * callback.
 */
private val Call.interceptor: Call get() = this
private val EventDispatcher.periodId get() = mediaPeriodId
/**
 * Passes the window index, period id and exception through to onDrmSessionManagerError unchanged.
 */
private fun DrmSessionEventListener.onSessionError(windowIndex: Int, periodId: androidx.media3.exoplayer.source.MediaSource.MediaPeriodId?, e: Exception) =
    onDrmSessionManagerError(windowIndex, periodId, e)
private fun AppHelpers.encodeQrCode(size: Int, payload: String) = createQrBitmap(size, payload)

private object CharSequences {
    // TextUtils.equals compares character content, and two nulls count as equal.
    fun contentEquals(a: CharSequence?, b: CharSequence?) = TextUtils.equals(a, b)
}

/** Runs one of several deferred actions, selected by [discriminator], against its three arguments. */
internal class ActionRunnable(
    private val arg1: Any,
    private val arg2: Any,
    private val arg3: Any,
    private val discriminator: Int
) : Runnable {

    override fun run() {

        when (discriminator) {
            4 -> {
                val self = arg1 as EventDispatcher
                val listener = arg2 as DrmSessionEventListener
                val e = arg3 as Exception
                listener.onSessionError(self.windowIndex, self.periodId, e)
            }

            9 -> {
                val self = arg1 as HomeFragment
                val text = arg2 as TextView
                val displayName = arg3 as CharSequence
                // The label is written only while the fragment still has a binding, the view is
                // attached and the shown text differs, so a detached or already-current view is
                // left untouched.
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
                self.visibility = View.GONE
                // Ref holders are the shared cells behind captured local vars, so the code that
                // created them sees these zeros.
                prevBufferedPosition.element = 0L
                prevCurrentTimelineWindowCount.element = 0
            }

            11 -> {
                val self = arg1 as PremiumPackagesActivity
                val target = arg2 as ImageView
                val verificationUri = arg3 as String
                // The side is 78% of the screen width, floored at 720, e.g. 1080 px gives 842 and
                // 800 px gives 624, which is raised to 720.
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
                // A call canceled by the time this runs reports an IOException failure instead,
                // and the early return keeps the callback to a single outcome.
                if (call.interceptor.isCanceled()) {
                    originalFailure.onFailure(call, IOException("Canceled"))
                    return
                }
                originalFailure.onResponse(call, callback)
            }
        }
    }


}
