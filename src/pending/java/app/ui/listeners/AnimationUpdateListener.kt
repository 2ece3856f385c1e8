package app.ui.listeners

import android.animation.ValueAnimator
import androidx.media3.ui.DefaultTimeBar
import app.ui.listeners2.AlphaTarget
import app.ui.progress.ProgressTarget
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.main.TvMainActivity

// One listener class shared by several animations; kind selects what the target is.
class AnimationUpdateListener(val kind: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Kinds 0 to 2 expect an animator producing Float values, and kind 3 and above expect Int
     * values. Any other pairing throws a ClassCastException.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val bar = target as DefaultTimeBar
                bar.scrubberScale = animation.animatedValue as Float
                // Redraws only the seek bounds, which is enough to repaint the rescaled scrubber.
                bar.invalidate(bar.seekBounds)
            }
            1 -> {
                val t = target as AlphaTarget
                val value = animation.animatedValue as Float
                t.view.alpha = value
            }
            2 -> {
                val t = target as ProgressTarget
                val value = animation.animatedValue as Float
                // Maps the 0 to 1 fraction to a 0 to 255 alpha, so 0.5 gives 127.
                t.drawable.alpha = (255.0f * value).toInt()
                t.currentAlpha = value
            }
            3 -> {
                val activity = target as LaunchActivity
                activity.applyAnimatedValue(animation.animatedValue as Int)
            }
            else -> {
                val a = target as TvMainActivity
                val lp = a.binding.contentContainer.layoutParams
                lp.width = animation.animatedValue as Int
                // The params are assigned back because changing width on the same object does not
                // request a relayout.
                a.binding.contentContainer.layoutParams = lp
            }
        }
    }
}
