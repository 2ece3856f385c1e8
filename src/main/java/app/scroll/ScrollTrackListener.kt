/*
 * Asks a HomeFragment's view model for the next page while its grid scrolls, once the last visible
 * item is within 12 positions of the end and no load is running. The when has only an else branch,
 * so kind never changes the behaviour, and target must be a HomeFragment or the cast throws.
 */
package app.scroll

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.HomeFragment

/**
 * Pages a HomeFragment grid. (Kind 0 was RecyclerView's internal fast-scroller state update, which
 * has no public counterpart, and is left out.)
 */
class ScrollTrackListener(
    val kind: Int,
    val target: Any?
) : RecyclerView.OnScrollListener() {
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
                    // With 40 items, loading starts once position 28 is visible. A null isLoading
                    // counts as idle, and an empty grid never loads.
                    if (fragment.viewModel.isLoading.value != true && totalItemCount > 0 &&
                        lastVisibleItem >= totalItemCount - 12
                    ) {
                        fragment.viewModel.loadNextPage()
                    }
                }
            }
        }
    }
}
