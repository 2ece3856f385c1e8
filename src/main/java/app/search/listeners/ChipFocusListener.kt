/*
 * Restyles the target it was built for when focus changes on the search screen: a recent-search
 * chip (action 0), a drawer chip (action 1) or a source card holder (action 2, set by the holder
 * constructor). When a chip gains focus and scrollToLeft is set, it blocks descendant focus, shows
 * the filter bar without moving it and posts a chip scroll. Every chip focus change, gained or
 * lost, then posts a SearchRunnable that refreshes the clear button with showClear null.
 */
package app.search.listeners

import android.view.View
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.Chip

/**
 * OnFocusChangeListener untuk chip (action 0 dan 1) atau untuk [SourceViewHolder] (action 2).
 */
class ChipFocusListener private constructor(
    private val action: Int,
    private val activity: SearchActivity,
    private val target: Any,
    private val scrollToLeft: Boolean,
) : View.OnFocusChangeListener {
    constructor(
        activity: SearchActivity,
        chip: Chip,
        scrollToLeft: Boolean,
        action: Int,
    ) : this(action, activity, chip, scrollToLeft)

    constructor(
        holder: SourceViewHolder,
        scrollToLeft: Boolean,
        activity: SearchActivity,
    ) : this(2, activity, holder, scrollToLeft)

    override fun onFocusChange(
        view: View?,
        hasFocus: Boolean,
    ) {
        // The target is stored as Any and cast back here, so the action must match the constructor
        // used. The holder constructor always pairs action 2 with a SourceViewHolder.
        when (action) {
            0 -> {
                val chip = target as Chip
                activity.styleRecentChip(chip, hasFocus)
                if (scrollToLeft && hasFocus) {
                    activity.setDescendantFocusBlocked(true)
                    activity.setFilterBarVisible(true, move = false)
                    activity.binding.chipScroll.post(ChipScrollRunnable(activity, chip, 1))
                }
                activity.binding.emptyState.post(SearchRunnable(activity, 16))
            }

            1 -> {
                val chip = target as Chip
                activity.styleDrawerChip(chip, hasFocus)
                if (scrollToLeft && hasFocus) {
                    activity.setDescendantFocusBlocked(true)
                    activity.setFilterBarVisible(true, move = false)
                    activity.binding.chipScroll.post(ChipScrollRunnable(activity, chip, 0))
                }
                activity.binding.emptyState.post(SearchRunnable(activity, 13))
            }

            else -> {
                val holder = target as SourceViewHolder
                SourceViewHolder.applyCardStyle(holder, scrollToLeft, activity, hasFocus)
            }
        }
    }
}
