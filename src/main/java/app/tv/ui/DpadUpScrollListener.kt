/*
 * Sends focus to the first item when D-pad up is pressed on a view nested in a RecyclerView that
 * uses a LinearLayoutManager. Without either of these, the key is not consumed.
 */
package app.tv.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DeferredFocusRunnable

class DpadUpScrollListener(
    adapter: RecyclerView.Adapter<*>,
    private val orientation: Int
) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Key-up events and all other keys return false, so default handling still runs for them.
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP || event.action != KeyEvent.ACTION_DOWN) return false

        var p: ViewParent? = v.parent
        var rv: RecyclerView? = null
        while (p != null) {
            if (p is RecyclerView) { rv = p; break }
            p = p.parent
        }
        rv ?: return false

        val lm = rv.layoutManager as? LinearLayoutManager ?: return false
        val focusAction = when (orientation) {
            0 -> FocusFirstItemAction(lm, 0)
            else -> FocusFirstItemAction(lm, 1)
        }

        val firstChild = lm.findViewByPosition(0)
        // A null view means item 0 is not laid out, and a top above the padding means it is partly
        // scrolled off. In both cases focus waits for the jump to position 0.
        val needsScroll = firstChild == null || firstChild.top < rv.paddingTop

        if (!needsScroll) {
            return focusAction() == true
        }

        // Scroll back to the first item, then move focus once the layout has settled
        rv.stopScroll()
        lm.scrollToPositionWithOffset(0, 0)
        rv.post(DeferredFocusRunnable(if (orientation == 0) 4 else 5, focusAction))
        return true
    }
}
