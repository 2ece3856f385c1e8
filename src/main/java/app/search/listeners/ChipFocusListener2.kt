package app.search.listeners

import android.view.View
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.Chip

/**
 * Focus-change handler for the source filter chips in the search row. When
 * `activateOnFocus` is true, gaining focus also shows the filter bar and
 * scrolls the chip into view; in every case the chip's style is refreshed.
 */
class ChipFocusListener2(
    private val activateOnFocus: Boolean,
    private val activity: SearchActivity,
    private val chip: Chip,
    private val model: StreamingModel?
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (activateOnFocus && hasFocus) {
            activity.setDescendantFocusBlocked(true)
            activity.setFilterBarVisible(true, false)
            activity.scrollChipIntoView(chip)
        }
        // Runnable 17 runs only when focus is gained.
        if (hasFocus) activity.binding.emptyState.post(SearchRunnable(activity, 17))
        // Restyled on both gain and loss. A null model counts as neither in maintenance nor
        // premium-locked.
        activity.styleSourceChip(
            chip,
            chip.isChecked,
            model?.isMaintenance == true,
            model != null && activity.isPremiumLocked(model)
        )
    }
}
