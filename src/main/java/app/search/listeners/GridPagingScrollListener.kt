/*
 * Loads the next page of results when the grid reaches its end. On each scroll it checks that the
 * current source is not marked finished and that the last visible position reaches the item count,
 * then asks the activity for the page after the stored one.
 */
package app.search.listeners

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.scroll.PostRequest
import com.lordedex.app.ui.search.SearchActivity

class GridPagingScrollListener(
    private val layoutManager: GridLayoutManager,
    private val activity: SearchActivity,
    private val resetOnScroll: Boolean
) : PostRequest() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val visible = layoutManager.childCount
        val total = layoutManager.itemCount
        val first = layoutManager.findFirstVisibleItemPosition()

        val finished = activity.finishedSources
        val currentTab = activity.currentSourceKey()

        if (currentTab != null) {
            val isFinished = finished[currentTab] == true
            // With 10 children on screen starting at position 40 and 50 items in total, 10 + 40 >=
            // 50 triggers a load; first >= 0 excludes the -1 returned when nothing is visible.
            if (!activity.focusFirstChip && !isFinished && (visible + first) >= total && first >= 0) {
                val sourceKey = activity.currentSourceKey()
                if (sourceKey != null && finished[sourceKey] != true) {
                    // A source with no stored page counts as page 1, so its first load here
                    // requests page 2.
                    val page = activity.loadedPages[sourceKey] ?: 1
                    val query = activity.binding.searchView.query.toString()
                    if (query.isNotEmpty()) {
                        activity.startSearch(page + 1, query)
                    }
                }
            }

            if (resetOnScroll) {
                activity.updateFilterBar(false)
            }
        }
    }
}
