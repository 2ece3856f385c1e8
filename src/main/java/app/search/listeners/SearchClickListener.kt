/*
 * Handles clicks for several search-screen buttons, with the action chosen by the mode given at
 * construction. Modes 3 to 5, and any unlisted value, toggle, open or close the drawer.
 */
package app.search.listeners

import android.view.View
import com.lordedex.app.ui.search.SearchActivity

class SearchClickListener(
    private val activity: SearchActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> activity.onBackPressedDispatcher.onBackPressed()
            1 -> {
                activity.updateSearchStroke(true)
                activity.updateClearButton(true)
            }
            2 -> {
                // Clearing removes the stored preference key and the in-memory list together, then
                // empties the chip container and relinks the focus chain once the chips are gone.
                activity.preferenceManager.videoPrefs.edit().remove("recent_search_queries").apply()
                activity.recentSearchQueries.clear()
                activity.binding.sourceChips.removeAllViews()
                activity.updateClearButton(false)
                activity.linkFocusChain()
                if (activity.isTvMode()) activity.focusSearchInput(false)
            }
            3 -> SearchActivity.setDrawerVisible(activity, !activity.drawerOpen)
            4 -> SearchActivity.setDrawerVisible(activity, false)
            5 -> SearchActivity.setDrawerVisible(activity, true)
            else -> SearchActivity.setDrawerVisible(activity, false)
        }
    }
}
