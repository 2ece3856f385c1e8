package app.scroll

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.HomeFragment
import app.scroll.b1_2
import app.scroll.k0_2

/**
 * kind 0 records whether the owner scrolled and calls owner.h() once when scrolling stops. Kind 1
 * pages the fragment's grid and can re-run scrollToSelectedRow.
 */
class LoadMoreScrollListener : b1_2 {
    val kind: Int
    val target: Any
    var scrolled: Boolean

    constructor(owner: k0_2) : super() {
        kind = 0
        target = owner
        scrolled = false
    }

    constructor(fragment: HomeFragment, scrolled: Boolean) : super() {
        kind = 1
        target = fragment
        this.scrolled = scrolled
    }

    override fun b(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int
    ) {
        when (kind) {
            0 -> {
                // Only a non-zero delta counts as a scroll. The flag stays set until a() sees the
                // idle state.
                if (dx != 0 || dy != 0) scrolled = true }
            else -> {
                val fragment = target as HomeFragment
                val layoutManager = recyclerView.getLayoutManager()
                val gridLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null
                if (gridLayoutManager != null) {
                    val totalItemCount = gridLayoutManager.H()
                    val lastVisibleItem = gridLayoutManager.d1()
                    // Ask for more items once the last visible one is within 12 of the end.
                    if (fragment.viewModel.isLoading.d() != true && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 12) {
                        fragment.viewModel.loadNextPage()
                    }
                    // For kind 1 scrolled is fixed at construction and never cleared, so every
                    // callback repeats this.
                    if (scrolled) fragment.scrollToSelectedRow()
                }
            }
        }
    }

    override fun a(recyclerView: RecyclerView, newState: Int) {
        when (kind) {
            0 -> {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && scrolled) {
                    // Clearing first makes h() run once per scroll. A scroll caused inside h()
                    // starts a new cycle.
                    scrolled = false
                    (target as k0_2).h()
                }
            }
        }
    }
}
