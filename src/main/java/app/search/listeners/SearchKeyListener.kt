/*
 * Routes D-pad Up and Down on search-screen views, with action picking which view's rules apply.
 * Each branch consumes only the ACTION_DOWN of the keys it handles. Key-up events and all other
 * keys return false, so the framework's default handling still runs.
 */
package app.search.listeners

import android.view.KeyEvent
import android.view.View
import com.lordedex.app.R
import com.lordedex.app.ui.search.SearchActivity

/** OnKeyListener untuk SearchActivity; [action] menentukan aksinya. */
class SearchKeyListener(private val activity: SearchActivity, private val action: Int) : View.OnKeyListener {
    override fun onKey(
        view: View?,
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        when (action) {
            0 -> {
                // Up first blocks descendant focus and shows the filter bar without moving it. An
                // open drawer then takes focus ahead of the search text field.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        activity.setDescendantFocusBlocked(true)
                        activity.setFilterBarVisible(true, move = false)
                        if (activity.isDrawerShowing()) {
                            activity.focusDrawer()
                            return true
                        }
                        activity.binding.searchView
                            .findViewById<View?>(R.id.search_src_text)
                            ?.requestFocus()
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        activity.focusSearchOrResults()
                        return true
                    }

                    else -> {
                        return false
                    }
                }
            }

            1 -> {
                if (event.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down tries targets in a fixed order: the first chip when any source
                        // selection exists, else the open drawer, else the filter chip group
                        // itself.
                        if (activity.sourceSelections.isNotEmpty()) {
                            activity.focusFirstChip()
                        } else if (activity.isDrawerShowing()) {
                            activity.focusDrawer()
                        } else {
                            activity.binding.filterChips.requestFocus()
                        }
                        return true
                    }

                    else -> {
                        return false
                    }
                }
            }

            else -> {
                // Unlike action 0, Up here never checks the drawer and goes straight to the search
                // text field. findViewById may return null for that field, hence the ?. call.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val searchInput = activity.binding.searchView.findViewById<View?>(R.id.search_src_text)
                        activity.setDescendantFocusBlocked(true)
                        activity.setFilterBarVisible(true, move = false)
                        searchInput?.requestFocus()
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        activity.focusSearchOrResults()
                        return true
                    }

                    else -> {
                        return false
                    }
                }
            }
        }
    }
}
