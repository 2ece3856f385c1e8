/*
 * Mode 3 shows the notification permission dialog using the activity's preference manager and
 * launcher. Any other mode moves focus to the activity's focus target.
 */
package app.tv.ui

import app.auth.AppHelpers
import com.lordedex.app.ui.main.TvMainActivity

class TvMainFocusRunnable(
    val activity: TvMainActivity,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            3 -> AppHelpers.showNotificationPermissionDialog(
                activity,
                activity.preferenceManager,
                activity.launcher,
            )

            else -> activity.binding.focusTarget.requestFocus()
        }
    }
}
