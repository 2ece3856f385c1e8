package app.ui.favorite

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.history.FocusRunnable
import app.history.HistoryFragment
import com.lordedex.app.R

/**
 * D-pad handling shared by the favorite, history and download screens; kind picks the target:
 * 0 a favorite card, 1 the favorite header buttons, 2 a history card, 3 the history header
 * buttons, anything else the root view of the phone download screen. Only key-down is handled.
 */
class KeyListener(val kind: Int, val target: Any) : View.OnKeyListener {

    /** The history screen's header buttons (kind 3). */
    constructor(fragment: HistoryFragment) : this(3, fragment)

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (kind) {
            // Up from a card in the first grid row moves focus to the nearest header button.
            0, 2 -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
                val holder = target as RecyclerView.ViewHolder
                val list = v.parent as? RecyclerView ?: return false
                val spanCount = (list.layoutManager as? GridLayoutManager)?.spanCount ?: 1
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION || position >= spanCount) return false
                ViewActionRunnable(v, kind).run()
                true
            }
            // Down from a header button moves focus into the list.
            1 -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
                val fragment = target as FavoriteFragment
                val list = fragment.binding?.itemList ?: return false
                if (list.visibility != View.VISIBLE) return false
                DeferredFragmentAction(fragment, 0).run()
                true
            }
            3 -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
                val fragment = target as HistoryFragment
                val list = fragment.binding?.itemList ?: return false
                if (list.visibility != View.VISIBLE) return false
                FocusRunnable(fragment, 1).run()
                true
            }
            else -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
                val list = (target as View).findViewById<RecyclerView>(R.id.rv_downloads) ?: return false
                if (list.visibility != View.VISIBLE) return false
                (list.getChildAt(0) ?: list).requestFocus()
            }
        }
    }
}
