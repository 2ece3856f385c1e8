package scrolling

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.lordedex.app.ui.search.SearchActivity

/**
 * Scrolls the search screen's source shortcut strip so the selected entry sits in the middle of
 * the visible width, clamped at the start. Posted after layout, so the entry has its position.
 */
class ScrollToSelectedRunnable(
    private val selected: View,
    private val activity: SearchActivity,
    private val track: LinearLayout,
    private val scroll: HorizontalScrollView,
    private val mode: Int
) : Runnable {
    override fun run() {
        // The track may start after padding, so its own left edge is added.
        val left = track.left + selected.left
        val target = left - (scroll.width - selected.width) / 2
        scroll.smoothScrollTo(if (target < 0) 0 else target, 0)
    }
}
