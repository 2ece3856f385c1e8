package app.ui.listeners2

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.scroll.BaseViewHolder
import app.tasks.TaggedRunnable
import app.tv.ui.CategoryChipAdapter
import app.tv.ui.FocusCallbackHolder
import app.tv.ui.SectionViewHolder
import com.lordedex.app.R

/**
 * kind selects both the branch and the type target is cast to; a mismatched pair throws
 * ClassCastException on the first focus change.
 */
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
        // Checks every adapter position, so each focus gain costs one lookup per item.
        val targetPosition = if (adapter != null) {
            (0 until adapter.items.size).firstOrNull { pos ->
                layoutManager.s(pos)
                    ?.findViewById<View>(R.id.tv_category_chip)
                    ?.isSelected == true
            } ?: layoutManager.c1()
        } else {
            layoutManager.c1()
        }

        val holder = layoutManager.s(targetPosition)
        val chipView = holder?.findViewById<View>(R.id.tv_category_chip)
        // Focuses the chip itself when found, else its holder; if neither exists focus stays here,
        // yet the log still reports the position.
        when {
            chipView != null -> chipView.requestFocus()
            holder != null -> holder.requestFocus()
        }
        Log.d(TAG, "Redirected rv_category_chips focus → chip at position $targetPosition")
    }
            }

            FOCUS_GLOBAL_LISTENER -> {
                (target as GlobalFocusListener).let { listener ->
        listener.isFocused = hasFocus
        listener.update()
        // update() sees the new isFocused first; only on focus loss are active and pending then
        // cleared.
        if (!hasFocus) {
            listener.setActive(false)
            listener.pending = false
        }
    }
            }

            FOCUS_SECTION_UPDATE_TRIGGER -> {
                (target as SectionViewHolder).let { sectionHolder ->
        if (hasFocus) {
            // Posted, so TaggedRunnable kind 6 runs after this focus dispatch returns.
            sectionHolder.binding.contentView.post(TaggedRunnable(6, sectionHolder))
        }
    }
            }

            FOCUS_VIDEO_SMOOTH_SCROLL -> {
                (target as BaseViewHolder).let { videoHolder ->
        if (hasFocus) {
            // The focused item grows 5% over 200 ms and is raised to z 10 so it draws above its
            // neighbours; losing focus reverses both.
            v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start()
            v.z = 10f
            (v.parent as? RecyclerView)?.let { recyclerView ->
                val smoothScroller = com.google.android.material.datepicker.w_2(
                    recyclerView.context, 2
                ).apply {
                    a = videoHolder.b()
                }
                recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
            }
        } else {
            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            v.z = 0f
        }
    }
            }

            FOCUS_GLOBAL_KEY_INTERCEPTOR -> {
                (target as KeyNavListener).let { listener -> listener.setActive(listener.isActive) }
            }

            else -> {
                (target as FocusCallbackHolder).let { callbackHolder ->
            if (hasFocus) {
                callbackHolder.onItemFocusLoss?.invoke()
            }
        }
            }
        }
    }

    /**
     * Any kind not listed here falls through to the FocusCallbackHolder branch.
     */
    private companion object {
        const val FOCUS_GLOBAL_KEY_INTERCEPTOR = 0
        const val FOCUS_GLOBAL_LISTENER = 1
        const val FOCUS_VIDEO_SMOOTH_SCROLL = 2
        const val FOCUS_SECTION_UPDATE_TRIGGER = 3
        const val FOCUS_RECYCLERVIEW_FIRST_CHIP = 4
        const val TAG = "FocusTracker"
    }
}
