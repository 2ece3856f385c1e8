/*
 * Runnable with two modes: mode 0 hides the view unless the drawer is open. Any other mode scrolls
 * the vertical scroll root just enough to show the view with a small margin.
 */
package app.search.listeners

import android.view.View
import com.lordedex.app.ui.search.SearchActivity

class ViewScrollAction(
    private val activity: SearchActivity,
    private val view: View,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (mode == 0) {
            if (!activity.drawerOpen) {
                view.setVisibility(View.GONE)
            }
        } else {
            val marginPx: Int = activity.dpToPx(6)
            val scrollY: Int = activity.binding.scrollRoot.getScrollY()
            val viewBottom: Int = scrollY + activity.binding.scrollRoot.getHeight()

            var top: Int = view.getTop() - marginPx
            if (top < 0) top = 0
            val bottom: Int = view.getBottom() + marginPx

            var target = scrollY
            // Example with a 6 px margin: scrollY 100, height 500 and a view from 700 to 760 give
            // bottom 766 > 600, so the target becomes 266.
            if (top < target) {
                target = top
            } else if (bottom > viewBottom) {
                target = bottom - activity.binding.scrollRoot.getHeight()
                if (target < 0) target = 0
            }
            activity.binding.scrollRoot.smoothScrollTo(0, target)
        }
    }
}
