package com.lordedex.app.ui.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Home screen grid that resolves dpad moves by adapter position.
 *
 * Left/right stay inside a grid row, up/left at the grid edge let focus leave the grid and
 * down/right at the edge keep it. When the target of an up/down move is not laid out yet,
 * the list is scrolled by one row and the target is focused afterwards.
 */
class TvHomeGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    // First adapter position of the column layout; left/right edge checks are offset by it.
    private val firstColumn = 1
    private val density = context.resources.displayMetrics.density

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean = true

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // Other directions, such as forward and backward, are left to the default search.
        if (direction != View.FOCUS_DOWN && direction != View.FOCUS_UP && direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
            return null
        }

        val rv = (0 until childCount)
            .mapNotNull { getChildAt(it)?.parent }
            .filterIsInstance<RecyclerView>()
            .firstOrNull() ?: return null

        val itemView = findViewInParent(focused, rv) ?: return null
        // Focus outside a laid-out item, or an item without an adapter position, is left to the
        // default search.
        val position = getPosition(itemView).takeIf { it != RecyclerView.NO_POSITION } ?: return null

        val step = when (direction) {
            View.FOCUS_DOWN  -> spanCount
            View.FOCUS_UP    -> -spanCount
            View.FOCUS_RIGHT -> 1
            View.FOCUS_LEFT  -> -1
            else             -> 0
        }
        if (step == 0) return null

        val targetPos = position + step
        val inBounds = when (direction) {
            // Example with 4 spans and firstColumn 1: rows start at 1, 5 and 9, so left is blocked
            // there, and right is blocked at 4, 8 and 12. Position 0 is always out of bounds for
            // left and right.
            View.FOCUS_LEFT -> position >= firstColumn && (position - firstColumn) % spanCount != 0
            View.FOCUS_RIGHT -> position >= firstColumn && (position - firstColumn + 1) % spanCount != 0 && targetPos < itemCount
            else -> targetPos in 0 until itemCount
        }

        if (!inBounds) {
            // At the edge: up/left let focus leave the grid, down/right keep it.
            if (direction == View.FOCUS_UP || direction == View.FOCUS_LEFT) return null
            return focused
        }

        // Return the view if it's already laid out.
        val target = findViewByPosition(targetPos)
        // Left and right never scroll. If the target is not laid out, focus stays where it is.
        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) return target ?: focused
        if (target != null) return target

        // Target row is not laid out: scroll by one row (item height plus spacing) toward it.
        val itemHeight = if (itemView.height > 0) {
            itemView.height
        } else {
            (0 until childCount)
                .mapNotNull { getChildAt(it) }
                .firstOrNull { it.parent == rv && it.height > 0 }
                ?.height
        }
        // One row is the item height plus 8 dp of spacing: a 250 px item at density 2 gives 266
        // px. Falls back to 258 dp when no child has a height.
        val rowPixelHeight = if (itemHeight != null) (8 * density).toInt() + itemHeight else (258 * density).toInt()
        // Stops any running fling or smooth scroll before the one-row jump.
        rv.stopScroll()
        rv.scrollBy(0, if (direction == View.FOCUS_DOWN) rowPixelHeight else -rowPixelHeight)

        // Focus the target item once the scroll has been laid out.
        rv.post { findViewByPosition(targetPos)?.requestFocus() }
        // Focus stays on the current item until the posted request runs.
        return focused
    }

    private fun findViewInParent(startView: View, parent: RecyclerView): View? {
        var view: View? = startView
        while (view != null) {
            if (view.parent == parent) return view
            view = view.parent as? View
        }
        return null
    }
}
