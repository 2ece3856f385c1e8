/*
 * Watches layout changes in one of two ways picked by mode. A non-zero mode calls
 * lazySelectedColor only when the width changes, so moves and height-only changes are ignored.
 * Mode 0 posts a runnable on the scroll root, in TV mode only.
 */
package app.search.listeners

import android.view.View
import com.lordedex.app.ui.search.SearchActivity

class SearchLayoutChangeListener(
    private val activity: SearchActivity,
    private val mode: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (mode != 0) {
            if ((right - left) != (oldRight - oldLeft)) {
                activity.lazySelectedColor()
            }
        } else {
            if (activity.isTvMode()) {
                activity.binding.scrollRoot.post(SearchRunnable(activity, 9))
            }
        }
    }
}
