/*
 * Turns a long press on a RecyclerView row into the start of a range selection. The row's adapter
 * position is written to positionRef and flagRef is set to true, so whoever holds those refs sees
 * that the selection has begun. targetSelected becomes the opposite of that row's current
 * isSelected, and selectRange then marks just that row.
 */
package app.player.ui

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class SelectionGestureListener(
    private val recyclerView: RecyclerView,
    private val positionRef: Ref.IntRef,
    private val flagRef: Ref.BooleanRef,
    private val adapter: EpisodeAdapter,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onLongPress(e: MotionEvent) {
        val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
        val position = recyclerView.getChildViewHolder(child).bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return

        positionRef.element = position
        flagRef.element = true
        adapter.selectionRange = null
        if (position in 0 until adapter.episodes.size) {
            adapter.targetSelected = !(adapter.episodes[position] as DownloadEpisodeModel).isSelected
        }
        adapter.selectRange(position, position)

        recyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        recyclerView.requestDisallowInterceptTouchEvent(true)
    }
}
