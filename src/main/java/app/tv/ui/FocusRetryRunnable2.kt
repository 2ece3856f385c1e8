/*
 * Focuses the item at an adapter position in a RecyclerView, or its child with the id in tag, and
 * runs a callback once focus is taken. The two constructors differ only in argument order, which
 * sets mode. Mode 1 is the first attempt, and on failure it posts a mode 0 instance after 32 ms.
 * Mode 0 is the last attempt and falls back to the activity's default focus target, so each chain
 * schedules at most one retry.
 */
package app.tv.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.ui.main.TvMainActivity

class FocusRetryRunnable2 : Runnable {
    val activity: TvMainActivity
    val mode: Int
    val callback: TvMainActivityAction
    val position: Int
    val recyclerView: RecyclerView
    val tag: Int?

    constructor(rv: RecyclerView, pos: Int, tag: Int?, activity2: TvMainActivity, callback2: TvMainActivityAction) {
        // Activity-before-callback order builds the final attempt.
        mode = 0
        activity = activity2
        callback = callback2
        recyclerView = rv
        position = pos
        this.tag = tag
    }

    constructor(rv: RecyclerView, pos: Int, tag: Int?, callback2: TvMainActivityAction, activity2: TvMainActivity) {
        // Callback-before-activity order builds the first attempt, which may schedule a retry.
        mode = 1
        recyclerView = rv
        position = pos
        this.tag = tag
        callback = callback2
        activity = activity2
    }

    @Override
    override fun run() {
        if (mode == 0) {
            // This is null while the position has no laid-out holder, which makes target null and
            // the focus request fail.
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            val target: View? = if (tag != null) {
                // If tag names no view inside the item, the item view itself is used.
                holder?.itemView?.findViewById<View>(tag) ?: holder?.itemView
            } else {
                holder?.itemView
            }
            // Last attempt: fall back to the activity's default focus target
            if (!TvMainActivity.requestFocusAndRun(callback, target)) {
                if (activity.binding.defaultFocusTarget.requestFocus()) {
                    // The callback runs only if the fallback took focus. If both requests fail,
                    // nothing runs.
                    callback.invoke()
                }
            }
        } else {
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            val target: View? = if (tag != null) {
                holder?.itemView?.findViewById<View>(tag) ?: holder?.itemView
            } else {
                holder?.itemView
            }
            // Item may not be laid out yet: retry once after a short delay
            if (!TvMainActivity.requestFocusAndRun(callback, target)) {
                // The argument order here selects the mode 0 constructor, so the retry does not
                // schedule another.
                recyclerView.postDelayed(
                    FocusRetryRunnable2(
                        recyclerView,
                        position,
                        tag,
                        activity,
                        callback
                    ) as Runnable, 32
                )
            }
        }
    }
}
