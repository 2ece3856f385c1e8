/*
 * Reacts to focus changes on the search input. When showKeyboard is set, gaining focus blocks
 * descendant focus, shows the filter bar and requests the soft keyboard, while losing focus posts
 * a follow-up unless chip states are being refreshed. Every change then restyles the search stroke
 * and posts another runnable.
 */
package app.search.listeners

import android.view.View
import android.view.inputmethod.InputMethodManager
import com.lordedex.app.ui.search.SearchActivity

class SearchInputFocusListener(
    private val activity: SearchActivity,
    private val showKeyboard: Boolean
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus && showKeyboard) {
            activity.setDescendantFocusBlocked(true)
            activity.setFilterBarVisible(true, false)
            (activity.getSystemService("input_method") as InputMethodManager)
                .showSoftInput(view, 1)
        }

        if (!hasFocus && showKeyboard && !activity.refreshChipStates) {
            activity.binding.emptyState.post(SearchRunnable(activity, 6))
        }

        activity.updateSearchStroke(null)
        activity.binding.emptyState.post(SearchRunnable(activity, 7))
    }
}
