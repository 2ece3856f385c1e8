/*
 * Runs deferred UI work for the search screen; it is posted to view queues so it runs after the
 * current layout or focus pass, and the action number selects one step. Several actions share a
 * body: 7, 10, 13 and 16 refresh the clear button with null, 8, 12 and 17 refresh it with false,
 * and 15 and 19 reset the search state. Action 14 does both. The focus actions fall back to a
 * container view when a child cannot take focus. Any action outside 0..19 focuses the drawer.
 */
package app.search.listeners

import android.view.View
import android.view.ViewGroup
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.Chip

/** Runnable untuk SearchActivity; [action] menentukan aksinya. */
class SearchRunnable(private val activity: SearchActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                activity.focusSearchInput(activity.sourceSelections.isNotEmpty())
                return
            }

            1 -> {
                activity.chipRestorePending = false
                return
            }

            2 -> {
                // Picks the chip to focus in this order: the checked chip if it is still present,
                // then defaultChipId, then whatever findDefaultChipId returns. View.NO_ID from
                // that last step means there is no target.
                val checkedId =
                    when {
                        activity.isChipPresent(activity.binding.filterChips.checkedChipId) -> {
                            activity.binding.filterChips.checkedChipId
                        }

                        activity.isChipPresent(activity.defaultChipId) -> {
                            activity.defaultChipId
                        }

                        else -> {
                            activity.findDefaultChipId()
                        }
                    }
                val target =
                    if (checkedId != View.NO_ID) {
                        activity.binding.filterChips.findViewById<Chip?>(checkedId)
                    } else {
                        null
                    }
                if (target != null) {
                    activity.scrollChipIntoView(target)
                    // If requestFocus returns false, one retry is posted 32 ms later; no further
                    // retries follow.
                    if (!target.requestFocus()) {
                        activity.binding.scrollChips.postDelayed({ target.requestFocus() }, 32)
                    }
                } else {
                    if (!activity.binding.filterChips.requestFocus()) {
                        // Applies the same single 32 ms retry to the chip group itself by posting
                        // action 5.
                        activity.binding.scrollChips.postDelayed(SearchRunnable(activity, 5), 32)
                    }
                }
                return
            }

            3 -> {
                // Resets the empty state only if the filter bar is still hidden when this runs, so
                // a bar shown in the meantime keeps its current look.
                if (!activity.filterBarVisible) {
                    activity.binding.emptyState.visibility = View.GONE
                    activity.binding.emptyState.alpha = 1f
                    activity.binding.emptyState.translationY = 0f
                }
                return
            }

            4 -> {
                val holder = activity.binding.sourceList.findViewHolderForAdapterPosition(0)
                // The holder at adapter position 0 may not be bound, so the first attached child
                // is tried next, then the list itself.
                val target = holder?.itemView ?: activity.binding.sourceList.getChildAt(0)
                if (target == null || !target.requestFocus()) {
                    activity.binding.sourceList.requestFocus()
                }
                return
            }

            5 -> {
                activity.binding.filterChips.requestFocus()
                return
            }

            6 -> {
                // Falls back only when focus is outside all three containers, so existing focus
                // inside any of them is left alone.
                val focused =
                    activity.hasFocusWithin(activity.binding.layoutRecentSearchShell) ||
                        activity.hasFocusWithin(activity.binding.layoutFilterShell) ||
                        activity.hasFocusWithin(activity.binding.rvSearchResults)
                if (!focused) activity.focusFallback()
                return
            }

            7 -> {
                activity.updateClearButton(showClear = null)
                return
            }

            8 -> {
                activity.updateClearButton(showClear = false)
                return
            }

            9 -> {
                val chipsHeight = activity.binding.filterChips.height
                // With no measured height or no chips, the fixed height is dropped in favour of
                // WRAP_CONTENT.
                if (chipsHeight <= 0 || activity.binding.filterChips.childCount == 0) {
                    // Hapus constraint height saat belum ada chip
                    val lp = activity.binding.scrollChips.layoutParams
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    activity.binding.scrollChips.layoutParams = lp
                    return
                }
                val maxHeight = activity.dpToPx(134)
                // Caps the scroll area at dpToPx(134). If that returns 402 px and the chips
                // measure 500, the height becomes 402; at 300 it stays 300.
                val targetHeight = if (chipsHeight > maxHeight) maxHeight else chipsHeight
                val lp = activity.binding.scrollChips.layoutParams
                // Layout params are reassigned only on change, which avoids a needless layout pass
                // when the height is already right.
                if (lp.height != targetHeight) {
                    lp.height = targetHeight
                    activity.binding.scrollChips.layoutParams = lp
                }
                return
            }

            10 -> {
                activity.updateClearButton(showClear = null)
                return
            }

            11 -> {
                activity.focusFallback()
                return
            }

            12 -> {
                activity.updateClearButton(showClear = false)
                return
            }

            13 -> {
                activity.updateClearButton(showClear = null)
                return
            }

            14 -> {
                activity.updateClearButton(showClear = false)
                activity.resetSearchState()
                return
            }

            15 -> {
                activity.resetSearchState()
                return
            }

            16 -> {
                activity.updateClearButton(showClear = null)
                return
            }

            17 -> {
                activity.updateClearButton(showClear = false)
                return
            }

            18 -> {
                val holder = activity.binding.rvSearchResults.findViewHolderForAdapterPosition(0)
                val target = holder?.itemView ?: activity.binding.rvSearchResults.getChildAt(0)
                if (target == null || !target.requestFocus()) {
                    activity.binding.rvSearchResults.requestFocus()
                }
                return
            }

            19 -> {
                activity.resetSearchState()
                return
            }

            else -> {
                activity.focusDrawer()
                return
            }
        }
    }
}
