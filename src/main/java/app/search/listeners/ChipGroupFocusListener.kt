/*
 * Handles focus on a chip group or tab area, with the behaviour fixed by the mode given at
 * construction. Modes 0 and 1 move focus into a child chip when the group gains focus, then post a
 * SearchRunnable with a mode-specific code. Any other mode only refreshes the tabs. Whenever
 * gaining focus is acted on, descendant focus is blocked and the filter bar is shown before any
 * child is focused.
 */
package app.search.listeners

import android.view.View
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.ChipGroup

class ChipGroupFocusListener(
    private val activity: SearchActivity,
    private val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (mode == 0) {
            // Only the first child is focused; an empty group gets no focus change, though the
            // runnable below is still posted.
            if (hasFocus && view is ChipGroup && view.getChildCount() > 0) {
                activity.setDescendantFocusBlocked(true)
                activity.setFilterBarVisible(true, false)
                val child = view.getChildAt(0)
                if (child != null) child.requestFocus()
            }
            activity.binding.emptyState.post(SearchRunnable(activity, 10))
        } else if (mode != 1) {
            if (hasFocus) {
                activity.setDescendantFocusBlocked(true)
                activity.setFilterBarVisible(true, false)
            }
            activity.refreshTabs()
        } else {
            if (hasFocus && view is ChipGroup) {
                activity.setDescendantFocusBlocked(true)
                activity.setFilterBarVisible(true, false)
                val checked = view.getCheckedChipId()
                // -1 means no chip is checked, so focus falls back to the first child if there is
                // one.
                if (checked != -1) {
                    val target = view.findViewById<View>(checked)
                    if (target != null) target.requestFocus()
                } else if (view.getChildCount() > 0) {
                    view.getChildAt(0).requestFocus()
                }
            }
            activity.binding.emptyState.post(SearchRunnable(activity, 8))
        }
    }
}
