package com.lordedex.app.ui.settings

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import app.auth.hasNotificationPermission
import app.playback.AppPreferences
import app.search.listeners.WindowInsetsAndPermissionCallback
import app.ui.listeners.ClickHandler
import com.lordedex.app.R
import com.lordedex.app.binding.SettingsContentBinding
import y6.GridSpanListener
import y6.PreferenceToggleListener
import y6.SettingsClickListener
import y6.SettingsRadioListener

/**
 * App settings: display mode, TV grid and source row, player options, Widevine mode,
 * notifications, source settings and cache. Every choice is written to video_streaming_pref by
 * the y6 listeners as soon as it changes.
 */
class SettingsActivity : AppCompatActivity() {

    lateinit var binding: SettingsContentBinding
    lateinit var preferenceManager: AppPreferences

    /** Registered before the activity starts, as ActivityResult requires. */
    val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), WindowInsetsAndPermissionCallback(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager = AppPreferences(this)
        binding = SettingsContentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val prefs = preferenceManager.videoPrefs

        binding.btnClose.setOnClickListener(SettingsClickListener(this, 2))

        // The stored value is shown, so "auto" stays selected even though it resolves to TV or phone.
        binding.radioGroupDisplayMode.check(
            when (prefs.getString("display_mode", "auto")) {
                "tv" -> binding.radioTv.id
                "mobile" -> binding.radioMobile.id
                else -> binding.radioAuto.id
            }
        )
        binding.tvOptionsLayout.visibility =
            if (preferenceManager.getDisplayMode() == "tv") View.VISIBLE else View.GONE
        binding.radioGroupDisplayMode.setOnCheckedChangeListener(SettingsRadioListener(this, 0))

        // The seek bar covers 5 to 8 columns.
        val span = preferenceManager.getTvGridSpan()
        binding.seekGridSpan.progress = (span - 5).coerceIn(0, binding.seekGridSpan.max)
        binding.gridSpanLabel.text = "Jumlah Kolom Grid: $span"
        binding.seekGridSpan.setOnSeekBarChangeListener(GridSpanListener(this))

        binding.radioGroupSourceRow.check(
            if (prefs.getString("tv_source_row_mode", "classic") == "modern") binding.radioModern.id
            else binding.radioClassic.id
        )
        binding.radioGroupSourceRow.setOnCheckedChangeListener(SettingsRadioListener(this, 1))

        bindToggle(binding.rowBackgroundPlay, binding.switchBackgroundPlay,
            prefs.getBoolean("player_background_enabled", false), 0, R.string.settings_background_play)
        bindToggle(binding.rowPlaybackCache, binding.switchPlaybackCache,
            prefs.getBoolean("playback_cache_enabled", true), 1, R.string.settings_playback_cache)
        bindToggle(binding.rowManualRotation, binding.switchManualRotation,
            prefs.getBoolean("manual_rotation_enabled", true), 2, R.string.settings_manual_rotation)

        binding.rowWidevine.setOnClickListener(SettingsClickListener(this, 1))
        binding.rowNotifications.setOnClickListener(SettingsClickListener(this, 0))
        binding.rowSourceSettings.setOnClickListener(SettingsClickListener(this, 3))
        binding.rowClearCache.setOnClickListener(SettingsClickListener(this, 4))

        updateSummary()
        refreshNotificationSetting()
    }

    /** The permission may have been changed in the system settings meanwhile. */
    override fun onResume() {
        super.onResume()
        refreshNotificationSetting()
    }

    /** A row click flips its switch and saves the new value through PreferenceToggleListener. */
    private fun bindToggle(row: LinearLayout, switch: SwitchCompat, enabled: Boolean, kind: Int, labelRes: Int) {
        switch.isChecked = enabled
        row.setOnClickListener(ClickHandler(switch, PreferenceToggleListener(this, kind), this, getString(labelRes), 2))
    }

    fun refreshNotificationSetting() {
        binding.tvNotificationStatus.text = getString(
            if (hasNotificationPermission(this)) R.string.settings_notification_status_enabled
            else R.string.settings_notification_status_disabled
        )
    }

    /** True while Android still shows its permission dialog: never asked yet, or asked once and refused. */
    fun shouldRequestNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < 33) {
            return false
        }
        val requested = preferenceManager.videoPrefs.getBoolean("notification_permission_system_requested", false)
        return !requested || canAskNotificationPermission()
    }

    fun canAskNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT >= 33 &&
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Shows the stored Widevine mode under its row. */
    fun updateSummary() {
        binding.tvWidevineSummary.text = getString(
            when (preferenceManager.getWidevineL3Mode()) {
                "force_l3" -> R.string.settings_widevine_mode_force_l3
                "disabled" -> R.string.settings_widevine_mode_disabled
                else -> R.string.settings_widevine_mode_auto
            }
        )
    }
}
