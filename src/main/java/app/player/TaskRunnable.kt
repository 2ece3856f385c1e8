/*
 * Runs one deferred UI step, where mode picks the step and discriminator carries a tab index or
 * adapter position. Mode 5 selects a home tab, refreshes the source tabs and then clears the
 * suppression flag. Modes 6 and 7 and the fallback each move focus to the item at that position.
 * Posting this work lets it run after the target views exist.
 */
package app.player

import app.player.ui.PlayerUiController
import app.tv.ui.HomeFragment
import com.lordedex.app.ui.widget.TvGridLayoutManager
import com.lordedex.app.ui.widget.TvHomeGridLayoutManager

/** Runs one of several deferred actions, selected by [mode], against [info] and [discriminator]. */
internal class TaskRunnable(
    private val discriminator: Int,
    private val mode: Int,
    private val info: Any
) : Runnable {

    override fun run() {
        when (mode) {
            5 -> {
                val self = info as HomeFragment
                // Throws IllegalStateException if the fragment's binding is already gone.
                val binding = checkNotNull(self.binding)
                val handle = binding.tabs.getTabAt(discriminator)
                // An out-of-range index yields null, and the update still runs.
                if (handle != null) {
                    handle.select()
                }
                self.updateSourceTabs()
                // Cleared last, so code that reads the flag during the selection and update still
                // sees it set.
                self.suppressSourceTabSelect = false
            }

            6 -> {
                val self = info as PlayerUiController
                // The holder is null when that row is not laid out, and unfocusable rows count as
                // missing, so focus falls back to the list itself.
                val vh = self.binding.episodeList
                    .findViewHolderForAdapterPosition(discriminator)
                val focused = vh
                    ?.itemView
                    ?.takeIf { it.isFocusable }
                if (focused != null) {
                    focused.requestFocus()
                } else {
                    self.binding.episodeList.requestFocus()
                }
            }

            7 -> {
                val self = info as TvGridLayoutManager
                // A position that is not laid out gives null, and nothing is focused.
                self.findViewByPosition(discriminator)?.requestFocus()
            }

            else -> {
                // Every mode other than 5..7 lands here, so any unknown mode casts to
                // TvHomeGridLayoutManager.
                val self = info as TvHomeGridLayoutManager
                self.findViewByPosition(discriminator)?.requestFocus()
            }
        }
    }


}
