package app.ui.listeners

import android.animation.ValueAnimator
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.main.TvMainActivity

// One listener class shared by several animations; kind selects what the target is.
class AnimationUpdateListener(val kind: Int, val target: Any) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Kind 3 and above expect Int values; any other pairing throws a ClassCastException. (Kinds 0
     * to 2 were media3-ui's own time-bar and control fades, which have no public counterpart.)
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            3 -> {
                val activity = target as LaunchActivity
                activity.applyAnimatedValue(animation.animatedValue as Int)
            }
            else -> {
                val a = target as TvMainActivity
                val lp = a.binding.sidebar.layoutParams
                lp.width = animation.animatedValue as Int
                // The params are assigned back because changing width on the same object does not
                // request a relayout.
                a.binding.sidebar.layoutParams = lp
            }
        }
    }
}
