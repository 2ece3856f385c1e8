/*
 * Handles D-pad keys for a HomeFragment, with mode choosing the behaviour. Mode 0 keeps focus
 * inside the visible action panel, between leftAction and rightAction. Any other mode moves focus
 * down from a view to a category chip found from that view's horizontal centre. Only ACTION_DOWN
 * (0) events are handled, and returning true consumes the key.
 */
package app.tv.ui

import android.view.KeyEvent
import android.view.View
import com.lordedex.app.R

class TvKeyListener(
    private val fragment: HomeFragment,
    private val mode: Int
) : View.OnKeyListener {
    @Override
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (this.mode == 0) {
            if (event.action != 0) {
                return false
            }
            // D-pad handling only applies while the action panel is visible
            if (fragment.binding!!.actionPanel.visibility != 0) {
                return false
            }
            when (keyCode) {
                // Up (19) and down (20) are consumed and focus stays on the same view, so focus
                // cannot leave the panel vertically.
                19, 20 -> {
                    view.requestFocus()
                    return true
                }
                // Left (21) always lands on leftAction.
                21 -> {
                    if (view === fragment.binding!!.rightAction) {
                        fragment.binding!!.leftAction.requestFocus()
                    } else {
                        fragment.binding!!.leftAction.requestFocus()
                    }
                    return true
                }
                // Right (22) goes to rightAction only from leftAction and only while rightAction
                // is shown. Otherwise focus stays put, and the key is still consumed.
                22 -> {
                    if (view === fragment.binding!!.leftAction && fragment.binding!!.rightAction.isShown) {
                        fragment.binding!!.rightAction.requestFocus()
                    } else {
                        view.requestFocus()
                    }
                    return true
                }
                else -> return false
            }
        } else {
            // Only DPAD_DOWN (20) presses are handled in this mode.
            if (event.action != 0 || keyCode != 20) {
                return false
            }
            val binding = this.fragment.binding
            if (binding != null) {
                val chips = binding.categoryChips
                // The chip search is keyed on this view's horizontal centre and the
                // tv_category_chip id.
                val centerX = HomeFragment.centerX(view)
                val findFocusableChildNear = HomeFragment.findFocusableChildNear(
                    chips,
                    centerX,
                    R.id.tv_category_chip
                )
                if (findFocusableChildNear != null && findFocusableChildNear.requestFocus()) {
                    return true
                }
                // If no chip is found or it refuses focus, the chip container itself is tried.
                if (this.fragment.binding!!.categoryChips.requestFocus()) {
                    return true
                }
            }
            // A null binding or a failed fallback leaves the key unconsumed.
            return false
        }
    }
}
