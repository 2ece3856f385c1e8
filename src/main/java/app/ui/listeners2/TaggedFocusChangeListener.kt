/*
 * Routes one focus listener class to four behaviours chosen by kind, casting target to the type
 * that branch expects, so a mismatched kind and target throws ClassCastException. Kind 4 moves
 * focus from the chip RecyclerView to a chip inside it, and kind 3 posts a TaggedRunnable for a
 * download header. Kind 2 zooms a focused item and scrolls it into view. The remaining branch
 * invokes DownloadAdapter's onItemFocusLoss when focus is gained.
 */
package app.ui.listeners2

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.tasks.TaggedRunnable
import app.tv.ui.CategoryChipAdapter
import app.tv.ui.DownloadAdapter
import app.tv.ui.DownloadHeaderHolder
import com.lordedex.app.R

class TaggedFocusChangeListener(
    private val kind: Int,
    private val target: Any,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (kind) {
            FOCUS_RECYCLERVIEW_FIRST_CHIP -> {
                (target as RecyclerView).let { recyclerView ->
        if (!hasFocus) return@let

        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return@let

        // Prefer the chip that is marked selected; otherwise use the layout manager's fallback position
        val adapter = recyclerView.adapter as? CategoryChipAdapter
        // Only chips with attached views are checked, since findViewByPosition returns null for
        // positions not laid out; if none is selected, the first visible position is used.
        val targetPosition = if (adapter != null) {
            (0 until adapter.categories.size).firstOrNull { pos ->
                layoutManager.findViewByPosition(pos)
                    ?.findViewById<View>(R.id.tv_category_chip)
                    ?.isSelected == true
            } ?: layoutManager.findFirstVisibleItemPosition()
        } else {
            layoutManager.findFirstVisibleItemPosition()
        }

        val holder = layoutManager.findViewByPosition(targetPosition)
        val chipView = holder?.findViewById<View>(R.id.tv_category_chip)
        // Focusing the chip view is preferred, and if the item has no tv_category_chip the item
        // view itself takes focus. If no view exists for targetPosition, nothing is focused but
        // the log line still runs.
        when {
            chipView != null -> chipView.requestFocus()
            holder != null -> holder.requestFocus()
        }
        Log.d(TAG, "Redirected rv_category_chips focus → chip at position $targetPosition")
    }
            }

            FOCUS_SECTION_UPDATE_TRIGGER -> {
                (target as DownloadHeaderHolder).let { sectionHolder ->
        if (hasFocus) {
            // Posting defers the runnable until the current focus change has been dispatched.
            sectionHolder.binding.root.post(TaggedRunnable(6, sectionHolder))
        }
    }
            }

            FOCUS_VIDEO_SMOOTH_SCROLL -> {
                (target as RecyclerView.ViewHolder).let { videoHolder ->
        if (hasFocus) {
            v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start()
            // Raises elevation so the enlarged item draws above its neighbours; it is reset to 0
            // on focus loss.
            v.z = 10f
            (v.parent as? RecyclerView)?.let { recyclerView ->
                val smoothScroller = LinearSmoothScroller(recyclerView.context).apply {
                    targetPosition = videoHolder.bindingAdapterPosition
                }
                recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
            }
        } else {
            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            v.z = 0f
        }
    }
            }

            else -> {
                (target as DownloadAdapter).let { callbackHolder ->
            if (hasFocus) {
                callbackHolder.onItemFocusLoss.invoke()
            }
        }
            }
        }
    }

    /**
     * Any kind not listed here falls through to the DownloadAdapter chip branch. (Kinds 0 and 1 were
     * library popup focus/key bookkeeping on private state, and are left out.)
     */
    private companion object {
        const val FOCUS_VIDEO_SMOOTH_SCROLL = 2
        const val FOCUS_SECTION_UPDATE_TRIGGER = 3
        const val FOCUS_RECYCLERVIEW_FIRST_CHIP = 4
        const val TAG = "FocusTracker"
    }
}
