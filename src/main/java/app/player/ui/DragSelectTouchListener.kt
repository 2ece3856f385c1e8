/*
 * Turns a finger drag over the episode list into range selection, with auto-scroll near the edges.
 * All drag state lives in shared refs: the dragging flag, the anchor index and the pending scroll
 * runnable. Whatever sets the flag (for example, through the gesture detector) makes this listener
 * intercept the gesture. Every move then selects from the anchor to the row under the finger. Up
 * or cancel clears the flag and the anchor and stops any scrolling.
 */
package app.player.ui

import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

class DragSelectTouchListener(
    private val gestureDetector: GestureDetector,
    private val dragging: Ref.BooleanRef,
    private val dragIndex: Ref.IntRef,
    private val scrollTaskRef: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val adapter: EpisodeAdapter
) : RecyclerView.OnItemTouchListener {
    /**
     * Each event goes through the gesture detector first. The return value decides whether later
     * events of the gesture come to onTouchEvent instead of the children.
     */
    override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(motionEvent)
        val actionMasked = motionEvent.getActionMasked()
        // Action codes 1 and 3 are ACTION_UP and ACTION_CANCEL. They reset the drag even if it is
        // ended before onTouchEvent sees it.
        if (actionMasked == 1 || actionMasked == 3) {
            dragging.element = false
            dragIndex.element = -1
            val runnable = scrollTaskRef.element
            if (runnable != null) {
                handler.removeCallbacks(runnable)
            }
            scrollTaskRef.element = null
        }
        return dragging.element
    }

    override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {
        val actionMasked = motionEvent.getActionMasked()
        // Only ACTION_MOVE (2) during an active drag extends the selection.
        if (dragging.element && actionMasked == 2) {
            val child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY())
            if (child != null) {
                val position = recyclerView.getChildViewHolder(child).bindingAdapterPosition
                // An anchor of -1 means no drag start is known, and a position of -1 means the row
                // is not bound yet; both skip selection.
                if (position != -1 && dragIndex.element != -1) {
                    adapter.selectRange(dragIndex.element, position)
                }
            }
            // Any running scroll is cancelled on every move, so at most one scroll runnable is
            // posted at a time and the direction follows the finger.
            val runnable = scrollTaskRef.element
            if (runnable != null) {
                handler.removeCallbacks(runnable)
            }
            scrollTaskRef.element = null
            // Auto-scroll while the finger is within 15% of the top or bottom edge
            val edge = recyclerView.getHeight() * 0.15
            // With a list height of 1000, the edge is 150: y below 150 scrolls up, and y above 850
            // scrolls down.
            if (motionEvent.getY() < edge) {
                val newRunnable = AutoScrollRunnable(recyclerView, handler, scrollTaskRef, 0)
                scrollTaskRef.element = newRunnable
                handler.post(newRunnable)
            } else if (motionEvent.getY() > recyclerView.getHeight() - edge) {
                val newRunnable2 = AutoScrollRunnable(recyclerView, handler, scrollTaskRef, 1)
                scrollTaskRef.element = newRunnable2
                handler.post(newRunnable2)
            }
        }
        // Here up or cancel ends the drag in the same way as in onInterceptTouchEvent, so the
        // scroll loop cannot outlive the gesture.
        if (actionMasked == 1 || actionMasked == 3) {
            dragging.element = false
            dragIndex.element = -1
            val runnable2 = scrollTaskRef.element
            if (runnable2 != null) {
                handler.removeCallbacks(runnable2)
            }
            scrollTaskRef.element = null
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
