/*
 * Handles D-pad key presses for three kinds of list views, picked by `kind`: 0 for a download
 * header, 1 for a home header, and any other value for a video card in a grid. `owner` and `state`
 * are cast to different types in each branch, so the caller must pass the pair that matches
 * `kind`, or the cast throws ClassCastException. Every branch acts only on ACTION_DOWN. Returning
 * true consumes the key, while false lets the framework's own focus search move focus.
 */
package app.tv.ui

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R
import com.google.android.material.appbar.AppBarLayout

/**
 * Focus key-handling listener intended to work as a View.setOnKeyListener.
 * It inspects plain KeyEvent directly, delegating to callbacks whenever needed.
 */
class FocusKeyListener(
    val owner: Any,
    val kind: Int,
    val state: Any,
) : View.OnKeyListener {

    /**
     * Short aliases for the KeyEvent action and key-code constants compared in onKey.
     */
    private val KEY_DOWN = KeyEvent.ACTION_DOWN
    private val DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT
    private val DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
    private val DPAD_UP = KeyEvent.KEYCODE_DPAD_UP
    private val DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return when (kind) {
            0 -> {
                val holder = owner as DownloadHeaderHolder
                val adapter = state as DownloadAdapter
                // Only a DOWN press is handled here; any other key or action goes to default
                // handling.
                if (keyCode != DPAD_DOWN || event.action != KEY_DOWN) return false
                // From the back-to-series button, focus moves to the resume-all button when it is
                // visible. From any other view, or when that button is hidden, the adapter's
                // onEndFocus callback runs. Both paths consume the key.
                if (v === holder.binding.btnBackToSeries && holder.binding.layoutBtnResumeAll.visibility == View.VISIBLE) {
                    holder.binding.layoutBtnResumeAll.requestFocus()
                } else {
                    (adapter.onEndFocus as () -> Any?)()
                }
                true
            }
            1 -> {
                val adapter = owner as HomeHeaderAdapter
                val holder = state as HomeHeaderViewHolder
                // Only DOWN and LEFT take their result from the adapter; UP and RIGHT take it from
                // the view holder.
                if (event.action != KEY_DOWN) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> adapter.onRailFocusDown(v)

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // UP first tries the selected category, but only while infoBox is visible,
                        // then tries restoreFocus. If both return false, the key is left to the
                        // system.
                        if (holder.binding.infoBox?.visibility == View.VISIBLE && holder.focusSelectedCategory()) {
                            true
                        } else if (holder.restoreFocus(v)) true
                        else false
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (!holder.focusSourceOrFallback(v)) false else true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> adapter.onFocusLeft(v)
                    else -> false
                }
            }
            else -> {
                val holder = owner as VideoCardViewHolder
                val adapter = state as VideoAdapter
                if (event.action != KEY_DOWN) return false
                
                val recyclerView = v.parent as? RecyclerView
                // The span count falls back to 3 when the parent is not a RecyclerView using a
                // GridLayoutManager.
                val spanCount = (recyclerView?.layoutManager as? androidx.recyclerview.widget.GridLayoutManager)?.spanCount ?: 3
                // This can be -1 (RecyclerView.NO_POSITION) while the item is being rebound or
                // removed.
                val position = holder.bindingAdapterPosition
                
                when (keyCode) {
                    DPAD_UP -> {
                        // The first row holds positions 0 to spanCount-1; for example, with 3
                        // spans, position 2 is still in the top row.
                        if (position < spanCount) {
                            // A null callback or a false result both fall through to the
                            // chip-group fallback.
                            val manuallyHandled = adapter.onFocusUpFromFirstRow?.invoke(v) == true
                            if (manuallyHandled) {
                                true
                            } else {
                                val rootChipGroup = v.rootView.findViewById<View>(adapter.filterChipGroupId ?: R.id.rv_category_chips)
                                if (rootChipGroup != null) {
                                    rootChipGroup.requestFocus()
                                }
                                // The app bar is expanded so the chips are on screen, and the key
                                // is consumed even when no chip group was found.
                                v.rootView.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true, true)
                                true
                            }
                        } else {
                            false
                        }
                    }
                    DPAD_DOWN -> {
                        // An item with no position swallows DOWN so that focus does not jump.
                        if (position == -1) return true
                        // Example: with spanCount 3 and position 4 (row 1), nextRowStart is 6;
                        // with 6 videos that is the end, so DOWN is consumed.
                        val nextRowStart = (position / spanCount + 1) * spanCount
                        if (nextRowStart >= adapter.videos.size) {
                            true // At the absolute end of the feed
                        } else if (position + spanCount >= adapter.videos.size) {
                            // The next row is not laid out yet: scroll it into view, then move focus to the item below.
                            val rw = adapter.recyclerView ?: (v.parent as? RecyclerView) ?: return false
                            val rowStart = (position / spanCount + 1) * spanCount
                            if (rowStart >= adapter.videos.size) return true
                            
                            // The target keeps the same column in the next row, clamped to the
                            // last item. For example, with spanCount 3, position 4 and 7 videos,
                            // min(7, 6) gives 6.
                            val targetIndex = minOf(rowStart + (position % spanCount), adapter.videos.size - 1)
                            (rw.layoutManager as? androidx.recyclerview.widget.GridLayoutManager)?.scrollToPositionWithOffset(targetIndex, 0)
                                ?: rw.scrollToPosition(targetIndex)
                            
                            // The holder may not exist until the scroll has been laid out, so the
                            // lookup is re-posted up to 3 more times. If it still never appears,
                            // focus stays where it is.
                            val nextRetryRunnable = object : Runnable {
                                var retries = 3
                                override fun run() {
                                    val vh = rw.findViewHolderForAdapterPosition(targetIndex)
                                    if (vh != null) {
                                        vh.itemView.requestFocus()
                                    } else if (retries > 0) {
                                        retries--
                                        rw.post(this)
                                    }
                                }
                            }
                            rw.post(nextRetryRunnable)
                            true
                        } else {
                            // The item below is within range, so the default focus search can
                            // reach it.
                            false // Let the OS handle it
                        }
                    }
                    DPAD_LEFT -> {
                        // Column 0 is reached when position % spanCount == 0, for example
                        // positions 0, 3 and 6 with 3 spans.
                        if (position % spanCount == 0) {
                            // Leftmost column: let the sidebar take focus and focus its first item
                            val sidebar = v.rootView.findViewById<android.view.ViewGroup>(R.id.sidebar)
                            // The sidebar may be blocking focus to its children, so descendant
                            // focus is enabled before nav_home is asked to take focus.
                            sidebar?.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                            val firstNav = v.rootView.findViewById<View>(R.id.nav_home)
                            firstNav?.requestFocus()
                            true
                        } else {
                            false
                        }
                    }
                    // RIGHT is consumed in the last column or on the last item, which keeps focus
                    // inside the grid. For example, with 3 spans, position 5 gives (5 + 1) % 3 ==
                    // 0.
                    DPAD_RIGHT -> {
                        // Return true if we're at the end of the row OR the last loaded item
                        (position + 1) % spanCount == 0 || position == adapter.videos.size - 1
                    }
                    else -> false
                }
            }
        }
    }
}
