package app.ui.listeners

import android.view.View
import app.tv.ui.HomeFragment
import com.lordedex.app.ui.player.PlayerActivity

// One listener class shared by several views; kind selects what the target is.
// (Kinds 0-2 were media3-ui settings-popup and controls layout and material carousel refreshes on
// private state, and are left out.)
class LayoutChangeListener(val kind: Int, val target: Any) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (kind) {
            3 -> {
                val f = target as HomeFragment
                val newWidth = right - left
                val oldWidth = oldRight - oldLeft
                // Chips are re-rendered only on a width change. Height changes are ignored.
                if (newWidth != oldWidth) {
                    f.renderSourceChips(f.visibleModels)
                }
            }
            else -> {
                val a = target as PlayerActivity
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    a.uiController.scheduleControlsHide()
                }
            }
        }
    }
}
