/*
 * Scrolls the chip row horizontally so the chip sits 12 dp from the left edge, clamped at 0 so a
 * chip near the start never asks for a negative offset; both mode branches do the same scroll.
 */
package app.search.listeners

import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.Chip

class ChipScrollAction(
    private val activity: SearchActivity,
    private val chip: Chip,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (mode == 0) {
            activity.binding.chipScroll.smoothScrollTo(
                (chip.left - activity.dpToPx(12)).coerceAtLeast(0),
                0
            )
        } else {
            activity.binding.chipScroll.smoothScrollTo(
                (chip.left - activity.dpToPx(12)).coerceAtLeast(0),
                0
            )
        }
    }
}
