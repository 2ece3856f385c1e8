package app.focus

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.HomeFragment
import app.tv.ui.HomeHeaderViewHolder
import com.lordedex.app.R

/**
 * Focus move that waits for a layout pass, aimed at the horizontal centre x of the view that had
 * focus. Kind 0: the TV home grid was scrolled back to its header; focus the header row nearest x
 * (banners first). Kind 2: focus the source chip nearest x once the chip row is laid out.
 */
class SubtitlePositionTask private constructor(
    private val target: Any,
    private val owner: Any?,
    private val centerX: Float,
    private val kind: Int,
) : Runnable {

    constructor(layoutManager: GridLayoutManager, fragment: HomeFragment, centerX: Float) :
        this(layoutManager, fragment, centerX, 0)

    constructor(holder: HomeHeaderViewHolder, centerX: Float, kind: Int) : this(holder, null, centerX, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val fragment = owner as HomeFragment
                if (fragment.binding == null) return
                val holder = fragment.headerAdapter?.boundHolder
                if (holder == null) {
                    (target as GridLayoutManager).findViewByPosition(0)?.requestFocus()
                    return
                }
                // Rows are tried top to bottom; a hidden or empty row gives no candidate.
                val rows = listOf(
                    holder.binding.posterView to null,
                    holder.binding.progressView to R.id.layout_home_tv_content_type_chip,
                    holder.binding.menuButton to R.id.tv_category_chip,
                    holder.binding.badgeView to R.id.tv_category_chip,
                )
                for ((row, chipId) in rows) {
                    val list = row as? RecyclerView ?: continue
                    if (list.visibility != View.VISIBLE) continue
                    val next = HomeHeaderViewHolder.findClosestFocusable(list, centerX, chipId)
                    if (next != null && next.requestFocus()) return
                }
                holder.binding.thumbnailBox?.requestFocus()
            }
            else -> {
                val holder = target as HomeHeaderViewHolder
                val row = holder.binding.menuButton as RecyclerView
                HomeHeaderViewHolder.findClosestFocusable(row, centerX, R.id.tv_category_chip)?.requestFocus()
            }
        }
    }
}
