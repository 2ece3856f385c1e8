/*
 * Handles the launch screen's buttons and picks the behavior from the action code given at
 * construction. Code 0 starts the launch sequence, 1 retries bootstrap loading, 2 begins sign-in,
 * and any other code closes the task. Codes 0 to 2 do nothing once the activity has navigated.
 */
package app.auth2

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lordedex.app.startup.StartupCache as AppState
import app.ui.coroutines.ActivityCoroutine
import com.lordedex.app.R
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.launch

internal class LaunchClickListener(private val activity: LaunchActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                if (!activity.navigated) {
                    activity.startLaunchSequence()
                }
            }
            1 -> {
                if (!activity.navigated) {
                    // The progress animation, the ticker and the loading job are all stopped
                    // before a new bootstrap task is launched, so the previous load's updates end
                    // first.
                    activity.progressAnimator?.cancel()
                    activity.handler.removeCallbacks(activity.progressTicker)
                    activity.loadingJob?.cancel()
                    AppState.initLoadingWasConnected = null
                    activity.lifecycleScope.launch(block = LaunchBootstrapTask(activity, null, 3))
                }
            }
            2 -> {
                // TV devices go through the device-link bootstrap path, and other devices go
                // through the Google sign-in coroutine.
                if (activity.preferenceManager.isTvDevice()) {
                    if (!activity.navigated) {
                        activity.showProgressStatus(R.string.launch_status_preparing_tv_auth, R.string.user_auth_tv_dialog_footer)
                        activity.lifecycleScope.launch(block = LaunchBootstrapTask(activity, null, 4))
                    }
                } else {
                    if (!activity.navigated && !activity.authPending) {
                        if ("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com".isBlank()) {
                            activity.showAuthError(activity.getString(R.string.user_auth_missing_client_id))
                        } else {
                            // Set before launching so the check above ignores repeated taps until
                            // the flag is cleared.
                            activity.authPending = true
                            activity.showProgressStatus(R.string.launch_status_requesting_google_auth, R.string.user_auth_footer)
                            activity.lifecycleScope.launch(block = ActivityCoroutine(activity, null, 5))
                        }
                    }
                }
            }
            else -> {
                // Finishes this activity and every activity below it in the same task.
                activity.finishAffinity()
                return
            }
        }
    }
}
