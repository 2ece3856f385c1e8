package app.search.listeners

import android.view.KeyEvent
import android.view.View
import com.lordedex.app.ui.search.SearchActivity

/**
 * D-pad arrow key handler. When `enabled` is false the listener does not
 * consume any key; otherwise arrow key presses move focus through the activity.
 */
class DpadKeyListener(
    private val activity: SearchActivity,
    private val enabled: Boolean
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Key-up and other actions pass through, so each press moves focus only once.
        if (event.action != KeyEvent.ACTION_DOWN || !enabled) return false
        // Arrow keys return true so the default focus search does not also move focus. Other keys
        // are not consumed.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { activity.moveFocusVertically(view, false); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { activity.moveFocusVertically(view, true); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { activity.moveFocusHorizontally(view, false); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { activity.moveFocusHorizontally(view, true); true }
            else -> false
        }
    }
}
