/*
 * Handles a list-dialog choice. Kind 0 sets the playback speed from a number list. Any other kind
 * saves a Widevine L3 mode string, refreshes the settings summary and shows a toast. Both cases
 * dismiss the dialog.
 */
package app.player.ui

import android.content.DialogInterface
import android.widget.Toast
import com.lordedex.app.R
import com.lordedex.app.ui.settings.SettingsActivity

class OptionClickListener(
    val target: Any,
    val kind: Int,
    val options: Any
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val dialogs = target as PlayerTrackDialogs
                val speeds = options as List<*>
                // which indexes options directly, so which 2 on [0.5, 1, 1.5] gives 1.5f.
                dialogs.playerManager.setPlaybackSpeed((speeds[which] as Number).toFloat())
                dialog.dismiss()
                return
            }
            else -> {
                val activity = target as SettingsActivity
                @Suppress("UNCHECKED_CAST")
                val modes = options as Array<String>
                activity.preferenceManager.setWidevineL3Mode(modes[which])
                activity.updateSummary()
                Toast.makeText(activity, activity.getString(R.string.settings_widevine_mode_saved), Toast.LENGTH_LONG).show()
                dialog.dismiss()
                return
            }
        }
    }
}
