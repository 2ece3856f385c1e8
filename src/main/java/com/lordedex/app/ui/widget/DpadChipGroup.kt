/*
 * Moves dpad focus between chips in this group by where the chips sit on screen. focusSearch walks
 * up from the focused view to the direct child of this group and passes it to
 * findHorizontalNeighbor or findVerticalNeighbor. Both of these use only visible, focusable
 * children and put chips in the same row when their tops are close enough. Left and right wrap to
 * the next or previous row, and at the last chip they keep focus where it is. Up and down fall
 * back to the default search when there is no row in that direction.
 */
package com.lordedex.app.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.chip.ChipGroup
import kotlin.math.abs

class DpadChipGroup(context: Context, attrs: AttributeSet?) : ChipGroup(context, attrs, 0) {

    /**
     * Returns the nearest chip to the left or right in the same row. If there is none, it returns
     * the first chip of the row below for right or the last chip of the row above for left, or
     * null. For example, with a chip height of 40 px and density 2, the tolerance is max(18, 16) =
     * 18 px.
     */
    fun findHorizontalNeighbor(current: View, goRight: Boolean): View? {
        // Chips whose tops lie within this tolerance of the current chip count as the same row.
        val rowTol =
            maxOf((current.height * 0.45f).toInt(), (CHIP_ROW_BAND_DP * resources.displayMetrics.density).toInt())
        val candidates =
            getFocusableChildren().filter { it !== current && abs(it.top - current.top) <= rowTol }.filter {
                if (goRight) {
                    it.left > current.left
                } else {
                    it.left < current.left
                }
            }
        if (candidates.isNotEmpty()) {
            return if (goRight) {
                candidates.minByOrNull { it.left }
            } else {
                candidates.maxByOrNull { it.left }
            }
        }

        // At the row edge, wrap within this ChipGroup: right goes to the start of the next row below,
        // left goes to the end of the nearest row above.
        val sameGroupRows =
            getFocusableChildren()
                .filter { it !== current }
                .filter {
                    if (goRight) {
                        it.top > current.top + rowTol
                    } else {
                        it.top < current.top - rowTol
                    }
                }
        if (sameGroupRows.isEmpty()) return null
        // The row nearest the current one sets the reference top, and the chips within the
        // tolerance of that top form the target row.
        val edgeTop = if (goRight) sameGroupRows.minOf { it.top } else sameGroupRows.maxOf { it.top }
        val edgeRow = sameGroupRows.filter { abs(it.top - edgeTop) <= rowTol }

        return if (goRight) {
            edgeRow.minByOrNull { it.left }
        } else {
            edgeRow.maxByOrNull { it.left }
        }
    }

    fun findVerticalNeighbor(current: View, goDown: Boolean): View? {
        // Uses the same row tolerance as findHorizontalNeighbor, so both methods group chips into
        // the same rows.
        val rowTol = (current.height * 0.45f).toInt().coerceAtLeast((CHIP_ROW_BAND_DP * resources.displayMetrics.density).toInt())
        val currentCx = current.left + current.width / 2
        val candidates = getFocusableChildren()
            .filter { it !== current }
            .filter { if (goDown) it.top > current.top + rowTol else it.top < current.top - rowTol }
        // A null result makes focusSearch fall back to the default search, which can take focus
        // out of the group.
        if (candidates.isEmpty()) return null
        val edgeTop = if (goDown) candidates.minOf { it.top } else candidates.maxOf { it.top }
        val lowestRow = candidates.filter { abs(it.top - edgeTop) <= rowTol }
        // Within the target row, prefer the chip whose horizontal centre is closest to the
        // current chip's centre.
        return lowestRow.minByOrNull { abs(it.left + it.width / 2 - currentCx) }
    }

    /**
     * Keeps child index order and leaves out chips that are not VISIBLE or not focusable.
     */
    fun getFocusableChildren(): List<View> {
        return (0 until childCount).map(::getChildAt).filter { it.visibility == View.VISIBLE && it.isFocusable }
    }

    /**
     * Intercepts dpad at the container and resolves left/right/up/down between chips via visual bounds.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        val current = focused ?: return super.focusSearch(focused, direction)
        var candidate: View? = current
        // A focused view nested inside a chip is traced up to its chip; a view outside this group
        // ends as null, and the default search handles it.
        while (candidate != null && indexOfChild(candidate) < 0) {
            candidate = candidate.parent as? View
        }
        val child = candidate ?: return super.focusSearch(focused, direction)
        return when (direction) {
            FOCUS_LEFT -> {
                // Falling back to the current chip keeps focus inside the group when no chip lies
                // in that direction.
                findHorizontalNeighbor(child, goRight = false) ?: child
            }
            FOCUS_RIGHT -> {
                findHorizontalNeighbor(child, goRight = true) ?: child
            }
            FOCUS_UP -> {
                findVerticalNeighbor(child, goDown = false) ?: super.focusSearch(focused, direction)
            }
            FOCUS_DOWN -> {
                findVerticalNeighbor(child, goDown = true) ?: super.focusSearch(focused, direction)
            }
            else -> super.focusSearch(focused, direction)
        }
    }

    private companion object {
        private const val CHIP_ROW_BAND_DP = 8
    }
}
