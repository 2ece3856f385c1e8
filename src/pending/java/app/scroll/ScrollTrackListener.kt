package app.scroll

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.HomeFragment
import app.scroll.b1_2
import app.scroll.v_2

/**
 * kind 0 updates the scrollbar state held in target. Any other kind pages a HomeFragment grid.
 */
class ScrollTrackListener(
    val kind: Int,
    val target: Any?
) : b1_2() {
    override fun b(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int
    ) {
        when (kind) {
            0 -> {
                val scroller = target as v_2
                val horizontalOffset = recyclerView.computeHorizontalScrollOffset()
                val verticalOffset = recyclerView.computeVerticalScrollOffset()
                val minimumRange = scroller.a
                val verticalScrollRange = scroller.s.computeVerticalScrollRange()
                val trackHeight = scroller.r
                // The vertical bar is shown only when the content range exceeds the track and the
                // track is at least minimumRange. Because t requires range > height, a positive
                // height gives k < height.
                scroller.t = verticalScrollRange - trackHeight > 0 && trackHeight >= minimumRange
                val horizontalScrollRange = scroller.s.computeHorizontalScrollRange()
                val trackWidth = scroller.q
                scroller.u = horizontalScrollRange - trackWidth > 0 && trackWidth >= minimumRange

                if (!scroller.t && !scroller.u) {
                    // With no bar needed, i(0) is called only if v is not already 0.
                    if (scroller.v != 0) scroller.i(0)
                } else {
                    if (scroller.t) {
                        val height = trackHeight
                        // With height 400, range 2000 and offset 600: l = (200 + 600) * 400 / 2000
                        // = 160, and k = min(400, 160000 / 2000) = 80. Both use integer results.
                        scroller.l = ((height.toFloat() / 2.0f + verticalOffset) * height.toFloat() / verticalScrollRange).toInt()
                        scroller.k = Math.min(height, (height * height) / verticalScrollRange)
                    }

                    if (scroller.u) {
                        val width = trackWidth
                        scroller.o = ((width.toFloat() / 2.0f + horizontalOffset) * width.toFloat() / horizontalScrollRange).toInt()
                        scroller.n = Math.min(width, (width * width) / horizontalScrollRange)
                    }

                    val state = scroller.v
                    // Only states 0 and 1 are moved to 1. Other states are left as they are.
                    if (state == 0 || state == 1) {
                        scroller.i(1)
                    }
                }
            }

            else -> {
                // This is the same 12-item paging rule as LoadMoreScrollListener, without
                // scrollToSelectedRow.
                val fragment = target as HomeFragment
                val layoutManager = recyclerView.getLayoutManager()
                val gridLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null
                if (gridLayoutManager != null) {
                    val totalItemCount = gridLayoutManager.H()
                    val lastVisibleItem = gridLayoutManager.d1()
                    if (fragment.viewModel.isLoading.d() != true && totalItemCount > 0 &&
                        lastVisibleItem >= totalItemCount - 12
                    ) {
                        fragment.viewModel.loadNextPage()
                    }
                }
            }
        }
    }
}
