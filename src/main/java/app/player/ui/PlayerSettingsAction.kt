/*
 * Action that opens one of the player settings pickers, selected by kind: playback speed, audio
 * track, Widevine compatibility mode, or subtitle settings for kind 3 and above. flagA picks the
 * owner's TV option dialog over a standard AlertDialog with single-choice items, and flagB is
 * passed on as the TV flag. Applying the chosen value is left to the callbacks handed to each
 * dialog. This class only reads the current state to preselect an option.
 */
package app.player.ui

import android.app.AlertDialog
import app.playback.AppPreferences
import app.auth.CallbackAdapter
import app.tv.ui.ActionClickListener
import com.lordedex.app.R

class PlayerSettingsAction(
    val owner: PlayerTrackDialogs,
    val flagA: Boolean,
    val flagB: Boolean,
    val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
                // Labels come from the float's string, so 0.25 becomes "0.25x" and 2.0 becomes
                // "2.0x".
                val speedLabels = speeds.map { if (it == 1.0f) "Normal" else "${it}x" }.toTypedArray()
                // Find current speed
                val currentSpeed = owner.playerManager.player
                    ?.playbackParameters
                    ?.speed ?: 1.0f
                // A 0.01 tolerance guards against inexact float speeds. A current speed of 1.1
                // matches nothing and falls back to index 3, which is 1.0, shown as Normal.
                var currentIndex = speeds.indexOfFirst { Math.abs(it - currentSpeed) < 0.01f }
                if (currentIndex < 0) currentIndex = 3 // default to 1.0x
                val tv = flagB
                if (flagA) {
                    val selectedSpeedIndex = currentIndex
                    owner.showTvOptionDialog(
                        title = "Kecepatan Pemutaran",
                        options = speedLabels.toList(),
                        isDockerMode = tv,
                        selectedIndex = selectedSpeedIndex,
                        onSelect = SettingsCallback(owner, speeds, speedLabels, 0)
                    )
                } else {
                    val selectedSpeedIndex = currentIndex
                    val dialog = AlertDialog.Builder(owner.activity).setTitle("Kecepatan Pemutaran")
                        .setSingleChoiceItems(speedLabels, selectedSpeedIndex, OptionClickListener(owner, 0, speeds)).create()
                    val isTvVal = tv
                    owner.loadUrl(dialog, isTvVal)
                    dialog.show()
                }
            }
            1 -> {
                val tv = flagA
                val isTvVal = flagB
                owner.showAudioPicker(tv, isTvVal)
            }
            2 -> {
                val activity = owner.activity
                val prefs = AppPreferences(activity)
                val modes = listOf("auto", "force_l3", "disabled")
                val labels = listOf(
                    activity.getString(R.string.settings_widevine_mode_auto),
                    activity.getString(R.string.settings_widevine_mode_force_l3),
                    activity.getString(R.string.settings_widevine_mode_disabled)
                )

                // A stored mode outside the list gives -1 from indexOf, which becomes 0,
                // preselecting auto.
                var currentIndex = modes.indexOf(prefs.getWidevineL3Mode()).takeIf { it >= 0 } ?: 0
                // This one callback serves both dialog variants, wrapped differently for each.
                val callback = SettingsCallback(prefs, modes, owner)

                val tv = flagB
                if (flagA) {
                    owner.showTvOptionDialog(
                        title = activity.getString(R.string.settings_widevine_compatibility_dialog_title),
                        options = labels,
                        isDockerMode = tv,
                        selectedIndex = currentIndex,
                        message = activity.getString(R.string.settings_widevine_compatibility_picker_helper),
                        onSelect = CallbackAdapter(5, callback)
                    )
                } else {
                    val selectedModeIndex = currentIndex
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.settings_widevine_compatibility_dialog_title)
                        .setSingleChoiceItems(labels.toTypedArray(), selectedModeIndex, ActionClickListener(3, callback))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                    owner.loadUrl(dialog, tv)
                    dialog.show()
                }
            }
            // Kinds 3 to 5 and every other value open subtitle settings.
            3, 4, 5 -> {
                owner.showSubtitleSettings(flagA, flagB)
            }
            else -> {
                owner.showSubtitleSettings(flagA, flagB)
            }
        }
    }
}
