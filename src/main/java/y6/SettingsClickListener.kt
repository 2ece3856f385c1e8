/*
 * Handles clicks on the settings screen by the action number fixed at construction: 0 handles
 * notification permission, 1 opens a Widevine mode picker, 2 closes the screen, 3 opens source
 * settings, and any other value clears the playback cache. Each branch relies on the activity's
 * preference manager, its permission launcher or the app helpers, so these must be ready before a
 * click arrives.
 */
package y6

import com.lordedex.app.ui.settings.SettingsActivity
import com.lordedex.app.ui.settings.SourceSettingsActivity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.lordedex.app.R
import app.auth.AppHelpers
import app.playback.PlaybackCache
import app.player.ui.OptionClickListener

class SettingsClickListener(
    private val activity: SettingsActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // When permission is already granted, the notification settings open instead of a
                // new prompt.
                if (AppHelpers.hasNotificationPermission(activity)) {
                    AppHelpers.openNotificationSettings(activity)
                } else if (activity.shouldRequestNotificationPermission()) {
                    // Both the manager's prompt mark and the
                    // notification_permission_system_requested flag are written before the
                    // permission request launches.
                    activity.preferenceManager.markNotificationPermissionPrompted()
                    activity.preferenceManager.videoPrefs.edit()
                        .putBoolean("notification_permission_system_requested", true).apply()
                    activity.permissionLauncher.launch(
                        android.Manifest.permission.POST_NOTIFICATIONS
                    )
                } else {
                    AppHelpers.openNotificationSettings(activity)
                }
            }
            1 -> {
                // The modes and labels arrays share index order, and the modes array is handed to
                // OptionClickListener so that it can map the picked index back to a mode.
                val modes = arrayOf("auto", "force_l3", "disabled")
                val labels = arrayOf(
                    activity.getString(R.string.settings_widevine_mode_auto),
                    activity.getString(R.string.settings_widevine_mode_force_l3),
                    activity.getString(R.string.settings_widevine_mode_disabled)
                )
                // A stored mode not in the list gives index -1, which falls back to 0, so auto is
                // preselected.
                val checked = modes.indexOf(activity.preferenceManager.getWidevineL3Mode())
                    .takeIf { it >= 0 } ?: 0
                AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_widevine_compatibility_dialog_title)
                    .setSingleChoiceItems(labels, checked, OptionClickListener(activity, 1, modes))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            2 -> {
                activity.finish()
            }
            3 -> {
                activity.startActivity(Intent(activity, SourceSettingsActivity::class.java))
            }
            else -> {
                // Any action outside 0 to 3 reaches this branch and clears the cache.
                PlaybackCache.reset(activity)
                Toast.makeText(activity, "Semua cache berhasil dihapus", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
