package com.lordedex.app.ui.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

/**
 * Prevents RecyclerView from auto-scrolling when a child receives focus.
 * Also scrolls up/down when dpad focus moves beyond visible items.
 */
internal class TvGridLayoutManager(private val context: Context, spanCount: Int) : GridLayoutManager(
    context, spanCount, VERTICAL, false,
) {
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        // Return true to prevent scrolling in response to child focus
        return true
    }

    /**
     * Adapter-position change for one dpad step. Example: with 4 spans in a vertical grid, down
     * from 5 gives 9. Horizontal orientation swaps the roles, and other directions give 0.
     */
    fun getDirectionStep(direction: Int): Int {
        val spans = spanCount
        return when (orientation) {
            VERTICAL -> when (direction) {
                View.FOCUS_RIGHT -> 1
                View.FOCUS_LEFT -> -1
                View.FOCUS_DOWN -> spans
                View.FOCUS_UP -> -spans
                else -> 0
            }
            HORIZONTAL -> when (direction) {
                View.FOCUS_RIGHT -> spans
                View.FOCUS_LEFT -> -spans
                View.FOCUS_DOWN -> 1
                View.FOCUS_UP -> -1
                else -> 0
            }
            else -> 0
        }
    }

    /** Finds the RecyclerView that hosts the laid-out children. */
    fun findRecyclerView(): RecyclerView? {
        // The host is taken from the parent of any laid-out child, so this returns null while
        // nothing is laid out.
        for (i in 0 until childCount) {
            val p = getChildAt(i)?.parent
            if (p is RecyclerView) return p
        }
        return null
    }

    /**
     * Steps of ±1 must keep the column in [0, spans): with 4 spans, position 7 is column 3, so +1
     * is out. Larger steps only check the adapter range.
     */
    fun isOutOfBounds(pos: Int, step: Int): Boolean {
        val spans = spanCount
        val next = pos + step
        return if (abs(step) == 1) {
            val col = pos % spans
            col + step < 0 || col + step >= spans
        } else {
            next < 0 || next >= itemCount
        }
    }

    /** Like [isOutOfBounds], but moves across rows (or columns) always check the adapter range. */
    private fun isOutOfBounds(pos: Int, step: Int, direction: Int): Boolean {
        val next = pos + step
        val alongSpan = (orientation == VERTICAL) == (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)
        return if (alongSpan) isOutOfBounds(pos, step) else next < 0 || next >= itemCount
    }

    /** Walk up from [startView] through its parents to find the direct RecyclerView child. */
    fun findRecyclerChild(startView: View?): View? {
        val rv = findRecyclerView() ?: return null
        var v: View? = startView
        while (v != null) {
            if (v.parent == rv) return v
            v = v.parent as? View
        }
        return null
    }

    fun scrollToVisible(targetPos: Int, direction: Int) {
        val rv = findRecyclerView() ?: return
        // Try to find item dimensions from three sources:
        // 1. The target view itself (works when it is already laid out)
        // 2. The currently focused item view
        // 3. The smallest laid-out child (last resort)
        val targetView = findViewByPosition(targetPos)
        // Falls back to 246 dp when no laid-out child has a height yet.
        val viewHeight = when {
            targetView != null && targetView.height > 0 -> targetView.height
            else -> {
                val focused: View? = rv.findFocus()
                val focusedItem = focused?.let { f -> rv.findContainingItemView(f) ?: f }?.takeIf { it.height > 0 }
                focusedItem?.height ?: run {
                    val ref = (0 until childCount)
                        .mapNotNull { getChildAt(it) }
                        .filter { it.height > 0 }
                        .minByOrNull { it.height }
                    ref?.height
                        ?: (246 * context.resources.displayMetrics.density).toInt()
                }
            }
        }

        // Compute effective visible bottom, clamped to the RV's actual screen position.
        // RecyclerView may extend below the visible area — use min(rv.height, screen - rv.top)
        // so a near-top RV isn't treated as fully visible when it's cut off by the screen.
        val rvLoc = IntArray(2)
        rv.getLocationOnScreen(rvLoc)
        val screenH = context.resources.displayMetrics.heightPixels
        // Example: screen 1080, RV top 200, RV height 1000 gives min(880, 1000) = 880. A top at or
        // above 0 uses the full screen height.
        val effectiveVisibleH = min(if (rvLoc[1] > 0) screenH - rvLoc[1] else screenH, rv.height)

        // Example: 880 visible, 20 bottom padding and a 246 px item give an offset of 614, so the
        // item ends at 860.
        val offset = if (direction == View.FOCUS_DOWN) {
            // When scrolling down, place the item fully above the effective visible bottom.
            effectiveVisibleH - rv.paddingBottom - viewHeight
        } else {
            // Any other direction: item at the top
            0
        }
        scrollToPositionWithOffset(targetPos, offset)

        // Focus the target item once the scroll has been laid out.
        rv.post { findViewByPosition(targetPos)?.requestFocus() }
    }

    /**
     * Called after the default search found nothing. Returning focused keeps focus in place, and
     * null lets the search continue outside.
     */
    override fun onFocusSearchFailed(
        focused: View,
        focusDirection: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
    ): View? {
        try {
            val focusedChild = findRecyclerChild(focused) ?: return null
            val position = getPosition(focusedChild)
            val step = getDirectionStep(focusDirection)

            val targetPos = position + step

            if (isOutOfBounds(position, step, focusDirection)) {
                // At the grid edge going up or left: return null so focus can leave the grid.
                // Right/down at the grid edge: keep focus where it is.
                if (focusDirection == View.FOCUS_LEFT || focusDirection == View.FOCUS_UP) return null
                return focused
            }

            // Scroll the target item into view and keep focus where it is for now.
            scrollToVisible(targetPos, focusDirection)
            return focused
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Runs before the default search, and a non-null result is used as the next focus.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        try {
            val focusedChild = findRecyclerChild(focused) ?: return null
            val position = getPosition(focusedChild)
            val step = getDirectionStep(direction)
            if (step == 0) return null

            val targetPos = position + step

            if (isOutOfBounds(position, step, direction)) {
                // At the grid edge going up or left: return null so focus can leave the grid.
                if (direction == View.FOCUS_LEFT || direction == View.FOCUS_UP) return null
                return focused
            }

            val targetView = findViewByPosition(targetPos)
            if (targetView != null) {
                val rv = findRecyclerView() ?: return targetView
                val rvLoc = IntArray(2)
                rv.getLocationOnScreen(rvLoc)
                val paddingTop = rvLoc[1] + rv.paddingTop
                val paddingBottom = rvLoc[1] + rv.height - rv.paddingBottom

                val targetLoc = IntArray(2)
                targetView.getLocationOnScreen(targetLoc)
                // Gives 10 px of slack at each edge, so a target clipped by up to 10 px still
                // counts as visible.
                val triggerMargin = 10
                val isFullyVisible = (targetLoc[1] >= paddingTop - triggerMargin) &&
                        (targetLoc[1] + targetView.height <= paddingBottom + triggerMargin)

                if (isFullyVisible) return targetView
                // A partly hidden target is scrolled into view but returned right away, so focus
                // moves now.
                scrollToVisible(targetPos, direction)
                return targetView
            }

            // Target is not laid out yet: scroll toward it and keep focus for now.
            scrollToVisible(targetPos, direction)
            return focused
        } catch (e: Exception) {
            return null
        }
    }
}
