/*
 * TabSelectionListener serves three tab strips and picks its behaviour from kind, casting target
 * to HomeFragment for kinds 0 and 1 and to SearchActivity otherwise. Unselect and reselect events
 * only restyle the tabs. A real selection updates the owner's state: it filters the home screen by
 * content type, switches the home source, or resets and reruns the search with a new filter.
 * Suppress flags and a loading check let selections that arrive during programmatic changes or
 * catalog loading only restyle. The private extensions at the end map the names used in the search
 * branch onto SearchActivity and its binding.
 */
package app.tv.ui

import android.view.View
import app.player.TaskRunnable as IndexedRunnable
import com.google.android.material.tabs.TabLayout
import databinding.ActivitySearchBinding
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.search.SearchActivity
import app.search.listeners.SearchRunnable

/**
 * Tab listener shared by the home content-type tabs (kind 0), the home source tabs (kind 1)
 * and the search filter tabs (any other kind).
 */
class TabSelectionListener(
    private val kind: Int,
    private val target: Any,
) : TabLayout.OnTabSelectedListener {
    override fun onTabUnselected(tab: TabLayout.Tab) {
        when (kind) {
            0 -> (target as HomeFragment).updateContentTypeTabs()
            1 -> (target as HomeFragment).updateSourceTabs()
            else -> (target as SearchActivity).refreshTabs()
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        when (kind) {
            0 -> {
                val f = target as HomeFragment
                // While this flag is set, a selection only restyles the tabs, so a tab selected
                // from code does not refilter the list.
                if (f.suppressTabSelect) {
                    f.updateContentTypeTabs()
                    return
                }
                val ct = f.contentTypes.getOrNull(tab.position) ?: return
                // Choosing the type that is already selected is ignored only when sources are
                // visible; with an empty visible list, the filter runs again.
                if (f.selectedContentType == ct && f.visibleModels.isNotEmpty()) {
                    return
                }
                f.selectedContentType = ct
                // The query, status text, drawer and maintenance notice are reset before
                // refiltering, so the new type starts from an unfiltered source list.
                f.searchQuery = ""
                f.binding.statusText?.text = ""
                f.setDrawerOpen(open = false, immediate = false)
                f.setMaintenanceNotice(null)
                f.filterByContentType(f.sourceModels)
                f.updateContentTypeTabs()
            }
            1 -> {
                val f = target as HomeFragment
                if (f.suppressSourceTabSelect) {
                    f.updateSourceTabs()
                    return
                }
                val model = f.visibleModels.getOrNull(tab.position) ?: return
                if (model.isMaintenance) {
                    // A source under maintenance cannot be selected: jump back to the previous source tab.
                    f.setMaintenanceNotice(HomeFragment.maintenanceMessage(model))
                    val maintenanceList = f.visibleModels
                    // The source to return to is the current selection or, if none is set, the
                    // last source saved in preferences.
                    val maintenanceSource = f.selectedSourceName ?: f.preferenceManager.lastSource
                    val previousIndex = HomeFragment.indexOfModel(maintenanceSource, maintenanceList)
                    // For example, tapping tab 3 (under maintenance) with the previous source at
                    // index 1 raises the suppress flag and posts a runnable for index 1. A later
                    // selection event seen while the flag is still set only restyles the tabs.
                    if (previousIndex >= 0 && previousIndex != tab.position) {
                        f.suppressSourceTabSelect = true
                        f.binding.listView.post(
                            IndexedRunnable(previousIndex, 5, f)
                        )
                    } else {
                        f.updateSourceTabs()
                    }
                    return
                }
                // The fragment's model is updated before the view model is told the source name.
                f.selectModel(model)
                f.setMaintenanceNotice(null)
                f.viewModel.selectSource(model.name)
                f.updateSourceTabs()
            }
            else -> {
                val a = target as SearchActivity
                // While the catalog is still loading, selection events only redraw the tabs.
                if (!a.catalogReady) {
                    a.refreshContentTypeTabStyles()
                    return
                }
                val filter = a.contentTypes.getOrNull(tab.position) ?: return
                // Picking the active filter again only restyles the tabs; the running search and
                // its results are kept.
                if (a.selectedFilter == filter) {
                    a.refreshTabs()
                    return
                }
                a.selectedFilter = filter
                // The running search is cancelled and every per-search collection is cleared
                // before the chips are rebuilt, so results from the old filter cannot reach the
                // new one.
                a.currentJob?.cancel()
                a.isSearching = false
                a.chipModels.clear()
                a.loadedPages.clear()
                a.searchResults.clear()
                a.visibleResults.clear()
                a.finishedSources.clear()
                // The chips (and the touch shortcut strip) follow the newly selected type.
                a.rebuildFilterChipsForType()
                a.bindSourceShortcuts()
                a.resultsAdapter.updateVideos(emptyList())
                a.binding.searchSpinner.visibility = View.GONE
                a.binding.resultList.visibility = View.GONE
                a.binding.headerText.visibility = View.GONE
                // On TV, focus moves within the screen after the keyboard is hidden; on touch
                // devices, the drawer is closed instead.
                if (a.isTvMode) {
                    a.hideKeyboard()
                    a.focusSearchOrResults()
                } else {
                    a.hideDrawer()
                }
                a.refreshTabs()
                // Re-run the current query with the newly selected filter.
                a.binding.searchView.query?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(a::saveQuery)
                if (a.isTvMode) {
                    // On TV, a SearchRunnable is posted to the tab layout after the query is
                    // submitted, so it runs on a later pass of the UI thread.
                    a.binding.tabLayout.post(
                        SearchRunnable(a, 20)
                    )
                }
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        when (kind) {
            0 -> (target as HomeFragment).updateContentTypeTabs()
            1 -> (target as HomeFragment).updateSourceTabs()
            else -> (target as SearchActivity).refreshTabs()
        }
    }
}

// The first-commit name the branches above use on the search screen.
private fun SearchActivity.refreshTabs() = refreshContentTypeTabStyles()
/**
 * A read-write alias for selectedContentType, so comparing or setting the filter reads or changes
 * the activity's content type.
 */
private var SearchActivity.selectedFilter: ContentType?
    get() = selectedContentType
    set(value) { selectedContentType = value }
private val SearchActivity.currentJob get() = searchJob
/**
 * Exposes the activity's isTvMode() function as a property, so the listener can read it without
 * parentheses.
 */
private val SearchActivity.isTvMode: Boolean get() = isTvMode()
private fun SearchActivity.focusSearchOrResults() = focusContentTypeOrChips()
private fun SearchActivity.hideDrawer() = setDrawerOpen(false)
private fun SearchActivity.saveQuery(query: String) = submitQuery(query)
private val ActivitySearchBinding.tabLayout get() = tabSearchContentTypeLayout
private val ActivitySearchBinding.searchSpinner get() = progressBar
private val ActivitySearchBinding.resultList get() = rvSearchResults
private val ActivitySearchBinding.headerText get() = tvEmptyState
