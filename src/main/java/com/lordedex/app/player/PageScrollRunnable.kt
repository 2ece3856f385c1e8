package com.lordedex.app.player

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView

/**
 * Scrolls a horizontal chip strip so the chip at index is in view (kind 4: the player's episode
 * page chips).
 */
class PageScrollRunnable(
    private val chips: ViewGroup,
    private val index: Int,
    private val scroller: View,
    private val kind: Int
) : Runnable {

    override fun run() {
        val chip = chips.getChildAt(index) ?: return
        val scroll = scroller as? HorizontalScrollView ?: return
        // The chip is centred when the strip is wider than the view.
        val target = chip.left - (scroll.width - chip.width) / 2
        scroll.smoothScrollTo(target.coerceAtLeast(0), 0)
    }
}
