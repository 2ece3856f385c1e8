package searchquery

import androidx.appcompat.widget.SearchView
import com.lordedex.app.ui.search.SearchActivity

/**
 * Query listener of the search screen's SearchView. A submit stores the query and starts page 1;
 * on TV focus then moves on to the content type tabs or the chips.
 */
class SearchQueryListener(
    private val activity: SearchActivity,
    private val tv: Boolean
) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean {
        val text = query?.trim().orEmpty()
        // A blank submit is left to the SearchView and changes nothing here.
        if (text.isEmpty()) {
            return false
        }
        activity.submitQuery(text)
        activity.finishSearchInput(tv)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Typing only refreshes the recent row; results change on submit.
        activity.updateRecentSearchVisibility(null)
        return false
    }
}
