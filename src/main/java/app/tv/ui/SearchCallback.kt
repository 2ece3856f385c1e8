/*
 * Callback whose mode decides what to do with a loaded value. Mode 0 takes a HomeFragment's list
 * of streaming sources, and mode 1 takes its banner videos. Mode 2 reveals a SearchActivity's
 * filter bar and reapplies its result filter. Modes 0 and 1 return Unit, while mode 2 returns the
 * flag. In the home modes, the flag either gates the tab runnable or is passed into a new
 * VideoAdapter.
 */
package app.tv.ui

import android.view.View
import app.ui.favorite.VideoAdapter
import androidx.recyclerview.widget.PagerSnapHelper as ScrollSnapHelper
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.isActive
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.search.SearchActivity

/**
 * The primary constructor is private. The HomeFragment constructor must be given mode 0 or 1,
 * because any other mode casts the target to SearchActivity and fails.
 */
class SearchCallback private constructor(
    val mode: Int,
    val target: Any,
    val flag: Boolean,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (mode) {
            0 -> {
                val fragment = target as HomeFragment
                val models = value as List<StreamingModel>
                fragment.rawModels = models
                if (fragment.isTvMode()) {
                    // The previous filters are kept so that the source is reselected only when the
                    // content type or the chosen source actually changes.
                    val previousContentType = fragment.contentTypeFilter
                    val previousSource = fragment.selectedSourceFilter
                    fragment.contentTypeChoices = HomeFragment.filterContentTypes(models)
                    // The source that guides the pick is the current filter, or the saved last
                    // source when no filter is set.
                    fragment.contentTypeFilter = HomeFragment.pickContentType(
                        models,
                        fragment.selectedSourceFilter ?: fragment.preferenceManager.getLastSource(),
                        fragment.contentTypeFilter,
                    )
                    fragment.allModels = fragment.filterByContentType(models)
                    val active = fragment.findSelectedModel(fragment.allModels)
                    val contentTypeChanged = previousContentType != fragment.contentTypeFilter
                    if (active != null) {
                        fragment.selectedSourceFilter = active.name
                        // Example: previous source A, found source B and B is active, so B is
                        // saved and selected in the view model. Finding A again with the same
                        // content type does nothing more. An inactive source is recorded as the
                        // filter but never selected.
                        if ((contentTypeChanged || active.name != previousSource) && active.isActive()) {
                            fragment.pendingSource = null
                            fragment.maintenanceMessage = null
                            fragment.preferenceManager.saveLastSource(active.name)
                            fragment.viewModel.selectSource(active.name)
                        }
                    } else if (fragment.selectedSourceFilter != null) {
                        val filter = fragment.selectedSourceFilter
                        // A filter that matches no remaining source by name or id is dropped, so
                        // the lookup below finds nothing.
                        if (!fragment.allModels.any { it.name == filter || it.id == filter }) {
                            fragment.selectedSourceFilter = null
                        }
                    }
                    val selected = fragment.selectedSourceFilter
                    val picked = fragment.allModels.firstOrNull { it.name == selected || it.id == selected }
                    if (picked != null) {
                        if (picked.isMaintenance()) {
                            fragment.maintenanceMessage = HomeFragment.buildMaintenanceMessage(picked)
                            fragment.scheduleHideHint()
                        } else if (fragment.maintenanceMessage == HomeFragment.buildMaintenanceMessage(picked)) {
                            fragment.maintenanceMessage = null
                        }
                    }
                    fragment.updateDrawerHeader()
                    fragment.updateSourceDrawer()
                } else {
                    fragment.renderSourceTabs(models)
                    // Posting runs the runnable on a later pass of the UI queue, after the new
                    // tabs are in place. If the flag is false or there are no tabs, nothing is
                    // posted.
                    if (fragment.binding.tabs.tabCount > 0 && flag) {
                        fragment.binding.tabs.post(TvTabRunnable(fragment, 17))
                    }
                }
                Unit
            }

            1 -> {
                val fragment = target as HomeFragment
                val models = value as List<Video>
                if (fragment.isTvMode()) {
                    fragment.bannerVideos = models
                    fragment.updateSourceDrawer()
                } else {
                    val adapter = fragment.bannerAdapter
                    // The existing adapter is reused only while the grid still has an adapter.
                    // Otherwise a new one is built and the grid is configured.
                    if (adapter != null && fragment.binding.grid.adapter != null) {
                        adapter.setVideos(models)
                    } else {
                        fragment.bannerAdapter = VideoAdapter(
                            models,
                            flag,
                            null,
                            HomeFragmentCallbacks(fragment, 12),
                        )
                        fragment.binding.grid.adapter = fragment.bannerAdapter
                        // PagerSnapHelper refuses to attach when the RecyclerView already has a
                        // fling listener, so any earlier one is cleared first.
                        fragment.binding.grid.onFlingListener = null
                        ScrollSnapHelper().attachToRecyclerView(fragment.binding.grid)
                        fragment.binding.grid.setItemViewCacheSize(4)
                        fragment.binding.grid.setHasFixedSize(true)
                        fragment.binding.grid.setNestedScrollingEnabled(false)
                    }
                    fragment.binding.grid.visibility =
                        if (models.isEmpty()) View.GONE else View.VISIBLE
                }
                Unit
            }

            else -> {
                val activity = target as SearchActivity
                if (flag) {
                    activity.setFilterBarVisible(true, true)
                    activity.applyResultFilter()
                }
                flag
            }
        }
    }

    constructor(activity: SearchActivity, isTvMode: Boolean) : this(2, activity, isTvMode)
    constructor(fragment: HomeFragment, updateSelection: Boolean, mode: Int) : this(mode, fragment, updateSelection)
}
