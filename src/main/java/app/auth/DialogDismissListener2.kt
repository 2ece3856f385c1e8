package app.auth

import androidx.appcompat.app.AppCompatActivity
import app.auth.AuthEnvironment as DeviceInfo
import app.auth.HostRunnable as ActivityRunnable
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.playback.AppPreferences
import app.ui.coroutines.ActivityCoroutine
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Dismiss listener shared by two dialogs, selected by [mode].
 *
 * Mode 0 (donation reminder): marks the reminder as shown, then either posts a
 * follow-up action to the activity's window (when the flag is set) or runs the
 * optional callback.
 *
 * Any other mode (device link dialog):
 * 1. Cancel the activity's background job.
 * 2. Clear the dialog reference so we don't try to update a dead dialog.
 * 3. If the activity is still alive and the link was NOT successful, start the
 * follow-up coroutine and notify the activity.
 */
class DialogDismissListener2(
        val dialogRef: Any,
        val linkSuccessful: Ref.BooleanRef,
        val startResponse: Any,
        val linkingStatus: Any?,
        val mode: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (mode) {
            0 -> {
                // Mode 0 reuses the fields with other types: preferences, activity, optional
                // callback. A mismatched type throws ClassCastException.
                val preferences = dialogRef as AppPreferences
                val activity = startResponse as AppCompatActivity
                @Suppress("UNCHECKED_CAST")
                val onDismissed = linkingStatus as (() -> Unit)?
                preferences.videoPrefs.edit().putBoolean("donation_reminder_shown", true).apply()
                // Read at dismiss time, because the shared BooleanRef may have been set after
                // construction.
                if (linkSuccessful.element) {
                    // Posting defers the action until after dismissal; with no window or decor
                    // view nothing runs, not even the callback.
                    activity.window?.decorView?.post(ActivityRunnable(activity, 0))
                } else {
                    onDismissed?.invoke()
                }
            }
            else -> {
                val activity = dialogRef as LaunchActivity
                val startResponse2 = startResponse as AuthDeviceLinkStartResponseData
                val linkingStatus2 = linkingStatus as DeviceInfo
                // Step 1: Stop the background coroutine.
                activity.backgroundJob?.cancel()
                // Cleared after cancelling so later checks never see a dead job.
                activity.backgroundJob = null
                // Step 2: Clear the dialog reference.
                // we won't try to update UI elements of this dismissed dialog.
                activity.infoDialog = null
                // Step 3: If the activity is still alive and the link was NOT successful,
                // start the follow-up coroutine.
                if (activity.isFinishing || activity.isDestroyed || linkSuccessful.element) return
                // Runs only for a live activity when linking did not succeed.
                activity.lifecycleScope.launch(block = ActivityCoroutine(activity, startResponse2, linkingStatus2, null, 4))

                // Notified after the follow-up coroutine is launched.
                activity.notifyDismissed(null)
            }
        }
    }
}
