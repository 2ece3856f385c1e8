package app.player.ui

import android.widget.Toast
import app.playback.AppPreferences
import com.lordedex.app.R

/**
 * Picks one player setting from its option index: a playback speed (kind 0) or the Widevine
 * compatibility mode (kind 1).
 */
class SettingsCallback private constructor(
    private val dialogs: PlayerTrackDialogs,
    private val values: List<*>,
    private val labels: Array<String>?,
    private val preferences: AppPreferences?,
    private val kind: Int
) : (Int) -> Unit {

    constructor(dialogs: PlayerTrackDialogs, speeds: List<Float>, labels: Array<String>, kind: Int) :
        this(dialogs, speeds, labels, null, kind)

    constructor(preferences: AppPreferences, modes: List<String>, dialogs: PlayerTrackDialogs) :
        this(dialogs, modes, null, preferences, 1)

    override fun invoke(index: Int) {
        val activity = dialogs.activity
        when (kind) {
            0 -> {
                val speed = values[index] as Float
                dialogs.playerManager.setPlaybackSpeed(speed)
                Toast.makeText(activity, "Kecepatan: " + labels!![index], Toast.LENGTH_SHORT).show()
            }
            else -> {
                // The new mode applies to the next DRM session, so the current episode is loaded again.
                preferences!!.setWidevineL3Mode(values[index] as String)
                Toast.makeText(activity, activity.getString(R.string.settings_widevine_mode_saved), Toast.LENGTH_LONG).show()
                if (activity.drmConfig != null) activity.uiController.retryPlayback()
            }
        }
    }
}
