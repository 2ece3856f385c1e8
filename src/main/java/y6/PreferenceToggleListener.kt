/*
 * Writes one boolean video preference each time it is toggled.
 */
package y6

import com.lordedex.app.ui.settings.SettingsActivity
class PreferenceToggleListener(
    private val activity: SettingsActivity,
    private val kind: Int
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        // The kind is fixed at construction: 0 writes player_background_enabled, 1 writes
        // playback_cache_enabled, and any other value writes manual_rotation_enabled.
        when (kind) {
            0 -> activity.preferenceManager.videoPrefs.edit()
                .putBoolean("player_background_enabled", enabled).apply()
            1 -> activity.preferenceManager.videoPrefs.edit()
                .putBoolean("playback_cache_enabled", enabled).apply()
            else -> activity.preferenceManager.videoPrefs.edit()
                .putBoolean("manual_rotation_enabled", enabled).apply()
        }
    }
}
