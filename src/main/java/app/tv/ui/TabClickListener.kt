/*
 * Routes clicks on the home screen's drawer, tab and retry controls by mode. The modes cover
 * toggling and closing the drawer, a delegated tab action, refreshes, and switching to another
 * active source. The refresh modes hide the hint first, and the last one also updates the focus
 * state.
 */
package app.tv.ui

import android.view.View
import com.lordedex.app.data.model.isActive

class TabClickListener(
    val owner: HomeFragment,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> owner.setDrawerOpen(!owner.sourceDrawerOpen, true)
            1 -> owner.setDrawerOpen(false, true)
            2 -> HomeFragment.handleTabAction(owner, 2)
            3 -> {
                owner.binding.hintView.visibility = View.GONE
                owner.viewModel.refresh()
            }

            4 -> {
                val fragment = owner
                val binding = fragment.binding
                val currentPosition = binding.tabs.selectedTabPosition
                // Picks the first filtered model that is active and whose position in
                // visibleModels differs from the selected tab, which assumes tab positions follow
                // visibleModels order. Example: with tab 0 selected, models [A, B active] give B
                // at index 1. With no tab selected the position is -1, so any active model
                // qualifies.
                val targetModel = fragment.filterVisibleModels(fragment.visibleModels)
                    .firstOrNull { model ->
                        val modelIndex = fragment.visibleModels.indexOfFirst { it.id == model.id }
                        modelIndex != currentPosition && model.isActive()
                    }
                val targetIndex = targetModel?.let { model ->
                    fragment.visibleModels.indexOfFirst { it.id == model.id }
                } ?: -1
                val targetSource = fragment.visibleModels.getOrNull(targetIndex)
                // If there is no candidate, targetIndex stays at -1 and control passes to
                // selectFallbackSource.
                if (targetIndex < 0 || targetSource == null || !targetSource.isActive()) {
                    fragment.selectFallbackSource()
                    return
                }
                binding.hintView.visibility = View.GONE
                binding.loadingView.visibility = View.VISIBLE
                fragment.setMaintenanceNotice(null)
                fragment.switchingTab = true
                binding.tabs.post(
                    StreamingSelectRunnable(
                        fragment,
                        targetIndex,
                        targetSource,
                        1,
                    ),
                )
            }

            else -> {
                owner.binding.hintView.visibility = View.GONE
                owner.updateFocusState(true)
                owner.viewModel.refresh()
            }
        }
    }
}
