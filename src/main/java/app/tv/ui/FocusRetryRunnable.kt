/*
 * Tries to focus the container's child at index. When that child is missing or refuses focus, it
 * tries the activity's focus target instead. The action runs only if one of them takes focus.
 */
package app.tv.ui

import android.view.ViewGroup
import com.lordedex.app.ui.main.TvMainActivity

class FocusRetryRunnable(
    val container: ViewGroup,
    val index: Int,
    val action: TvMainActivityAction,
    val activity: TvMainActivity,
) : Runnable {
    override fun run() {
        if (container.getChildAt(index)?.requestFocus() == true) {
            action.invoke()
        } else if (activity.binding.focusTarget.requestFocus()) {
            action.invoke()
        }
    }
}
