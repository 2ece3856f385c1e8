package app.scroll

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.HomeFragment

/**
 * Kind 1 pages the fragment's grid and can re-run scrollToSelectedRow. (Kind 0 was RecyclerView's
 * own SnapHelper scroll listener, which has no public counterpart, and is left out.)
 */
class LoadMoreScrollListener : RecyclerView.OnScrollListener {
    val kind: Int
    val target: Any
    var scrolled: Boolean

    constructor(fragment: HomeFragment, scrolled: Boolean) : super() {
        kind = 1
        target = fragment
        this.scrolled = scrolled
    }

    override fun onScrolled(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int
    ) {
        when (kind) {
            else -> {
                val fragment = target as HomeFragment
                val layoutManager = recyclerView.getLayoutManager()
                val gridLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null
                if (gridLayoutManager != null) {
                    val totalItemCount = gridLayoutManager.itemCount
                    val lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                    // Ask for more items once the last visible one is within 12 of the end.
                    if (fragment.viewModel.isLoading.value != true && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 12) {
                        fragment.viewModel.loadNextPage()
                    }
                    // For kind 1 scrolled is fixed at construction and never cleared, so every
                    // callback repeats this.
                    if (scrolled) fragment.scrollToSelectedRow()
                }
            }
        }
    }
}
