package app.player

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.drm.DrmSessionEventListener as ErrorListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher as ErrorInfo
import app.auth.createQrBitmap
import app.tv.ui.HomeFragment
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import kotlin.jvm.internal.Ref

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
                val self = arg1 as ErrorInfo
                val listener = arg2 as ErrorListener
                val e = arg3 as Exception
                listener.onDrmSessionManagerError(self.windowIndex, self.mediaPeriodId, e)
            }

            9 -> {
                val self = arg1 as HomeFragment
                val text = arg2 as TextView
                val displayName = arg3 as CharSequence
                // Skipped when the binding is gone, the view is detached, or the text already
                // matches. Equal text is not set again.
                if (self.binding != null && text.isAttachedToWindow && !TextUtils.equals(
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
                val bitmap = createQrBitmap(size, verificationUri)
                target.setImageBitmap(bitmap)
            }
        }
    }


}
