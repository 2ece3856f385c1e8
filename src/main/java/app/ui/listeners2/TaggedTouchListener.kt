package app.ui.listeners2

import android.view.MotionEvent
import android.view.View
import app.tv.ui.HomeFragment
import com.lordedex.app.R
import com.lordedex.app.ui.main.MainActivity

/**
 * kind selects the branch and target's type; any kind other than SOURCE_DRAWER is treated as
 * MainActivity. (Kind 0 was a library popup's touch bookkeeping on private state, and is left out.)
 */
class TaggedTouchListener(
    private val kind: Int,
    private val target: Any,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return when (kind) {
            SOURCE_DRAWER -> {
                // Consumes touches while the source drawer is open.
                (target as HomeFragment).sourceDrawerShown
            }

            else -> {
                (target as MainActivity).let { activity ->
        if (event.actionMasked != 1 /*ACTION_UP*/) return false

        // Only taps while home is already selected are handled; other touches pass through
        // unconsumed.
        val navView = activity.binding.bottomNav
        if (navView.selectedItemId != R.id.nav_home) return false

        // Hit-test against nav_home tab bounds regardless of what view received the touch.
        val homeItem = navView.findViewById<android.view.View>(R.id.nav_home) ?: return false
        val rect = android.graphics.Rect()
        homeItem.getHitRect(rect)
        // The touch is consumed only when onHomeTabTapped() returns true.
        return if (rect.contains(event.x.toInt(), event.y.toInt())) {
            activity.onHomeTabTapped()
        } else {
            false
        }
    }
            }
        }
    }

    private companion object {
        const val SOURCE_DRAWER = 1
    }
}
