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
import androidx.viewbinding.ViewBinding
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

    /** The screen's views (activity_settings). */
    lateinit var views: SettingsContentBinding

    /** The views as the y6 listeners read them: binding.p is the content binding. */
    val binding: SettingsBinding
        get() = SettingsBinding(views)
    lateinit var preferenceManager: AppPreferences

    /** Registered before the activity starts, as ActivityResult requires. */
    val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), WindowInsetsAndPermissionCallback(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager = AppPreferences(this)
        views = SettingsContentBinding.inflate(layoutInflater)
        setContentView(views.root)
        val prefs = preferenceManager.videoPrefs

        views.btnClose.setOnClickListener(SettingsClickListener(this, 2))

        // The stored value is shown, so "auto" stays selected even though it resolves to TV or phone.
        views.radioGroupDisplayMode.check(
            when (prefs.getString("display_mode", "auto")) {
                "tv" -> views.radioTv.id
                "mobile" -> views.radioMobile.id
                else -> views.radioAuto.id
            }
        )
        views.tvOptionsLayout.visibility =
            if (preferenceManager.getDisplayMode() == "tv") View.VISIBLE else View.GONE
        views.radioGroupDisplayMode.setOnCheckedChangeListener(SettingsRadioListener(this, 0))

        // The seek bar covers 5 to 8 columns.
        val span = preferenceManager.getTvGridSpan()
        views.seekGridSpan.progress = (span - 5).coerceIn(0, views.seekGridSpan.max)
        views.gridSpanLabel.text = "Jumlah Kolom Grid: $span"
        views.seekGridSpan.setOnSeekBarChangeListener(GridSpanListener(this))

        views.radioGroupSourceRow.check(
            if (prefs.getString("tv_source_row_mode", "classic") == "modern") views.radioModern.id
            else views.radioClassic.id
        )
        views.radioGroupSourceRow.setOnCheckedChangeListener(SettingsRadioListener(this, 1))

        bindToggle(views.rowBackgroundPlay, views.switchBackgroundPlay,
            prefs.getBoolean("player_background_enabled", false), 0, R.string.settings_background_play)
        bindToggle(views.rowPlaybackCache, views.switchPlaybackCache,
            prefs.getBoolean("playback_cache_enabled", true), 1, R.string.settings_playback_cache)
        bindToggle(views.rowManualRotation, views.switchManualRotation,
            prefs.getBoolean("manual_rotation_enabled", true), 2, R.string.settings_manual_rotation)

        views.rowWidevine.setOnClickListener(SettingsClickListener(this, 1))
        views.rowNotifications.setOnClickListener(SettingsClickListener(this, 0))
        views.rowSourceSettings.setOnClickListener(SettingsClickListener(this, 3))
        views.rowClearCache.setOnClickListener(SettingsClickListener(this, 4))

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
        views.tvNotificationStatus.text = getString(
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
        views.tvWidevineSummary.text = getString(
            when (preferenceManager.getWidevineL3Mode()) {
                "force_l3" -> R.string.settings_widevine_mode_force_l3
                "disabled" -> R.string.settings_widevine_mode_disabled
                else -> R.string.settings_widevine_mode_auto
            }
        )
    }
}

/** The settings screen's binding holder; p is its content (SettingsContentBinding). */
class SettingsBinding(@JvmField val p: ViewBinding)
