package decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps for a grid: [columnSpacing] between columns (and at the outer sides when [includeEdge]),
 * [firstRowTop] above the first row, [rowSpacing] above every later row and [lastRowBottom] below
 * the last row.
 */
class GridSpacingDecoration(
    private val columnSpacing: Int,
    private val firstRowTop: Int,
    private val rowSpacing: Int,
    private val lastRowBottom: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        // Each item takes its share of the column gaps, so all cells keep the same width.
        if (includeEdge) {
            outRect.left = columnSpacing - column * columnSpacing / spanCount
            outRect.right = (column + 1) * columnSpacing / spanCount
        } else {
            outRect.left = column * columnSpacing / spanCount
            outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount
        }
        outRect.top = if (position < spanCount) firstRowTop else rowSpacing
        val itemCount = state.itemCount
        val lastRowSize = if (itemCount % spanCount == 0) spanCount else itemCount % spanCount
        outRect.bottom = if (position >= itemCount - lastRowSize) lastRowBottom else 0
    }
}
