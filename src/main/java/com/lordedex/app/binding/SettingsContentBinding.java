/*
 * Inflates the settings layout and finds its views once by id, keeping them in final fields for
 * the settings screen. inflate builds a detached view tree and passes it to bind, which casts the
 * root to ScrollView and lets the private constructor look up each child with findViewById. The
 * views cover the display mode choice, the TV grid span slider, the source row style, rows for
 * notifications and Widevine with their summary texts, switch rows for background play, playback
 * cache and manual rotation, and rows for source settings and cache clearing.
 */
package com.lordedex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.lordedex.app.R;

/**
 * View binding of activity_settings (the app settings screen).
 */
public final class SettingsContentBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final ImageButton btnClose;
    /**
     * The display mode group holds radioAuto, radioTv and radioMobile; each button is found under
     * rootView by its own id, not through the group.
     */
    @NonNull
    public final RadioGroup radioGroupDisplayMode;
    @NonNull
    public final RadioButton radioAuto;
    @NonNull
    public final RadioButton radioTv;
    @NonNull
    public final RadioButton radioMobile;
    /**
     * tvOptionsLayout has its own field, and gridSpanLabel and seekGridSpan are looked up from the
     * whole tree, so their lookup does not depend on where they sit.
     */
    @NonNull
    public final LinearLayout tvOptionsLayout;
    @NonNull
    public final TextView gridSpanLabel;
    @NonNull
    public final SeekBar seekGridSpan;
    @NonNull
    public final RadioGroup radioGroupSourceRow;
    @NonNull
    public final RadioButton radioClassic;
    @NonNull
    public final RadioButton radioModern;
    @NonNull
    public final LinearLayout rowNotifications;
    @NonNull
    public final TextView tvNotificationStatus;
    @NonNull
    public final LinearLayout rowWidevine;
    @NonNull
    public final TextView tvWidevineSummary;
    /**
     * Each switch setting is held as two fields, its row container and its SwitchCompat, so the
     * row and the switch can be handled separately.
     */
    @NonNull
    public final LinearLayout rowBackgroundPlay;
    @NonNull
    public final SwitchCompat switchBackgroundPlay;
    @NonNull
    public final LinearLayout rowPlaybackCache;
    @NonNull
    public final SwitchCompat switchPlaybackCache;
    @NonNull
    public final LinearLayout rowManualRotation;
    @NonNull
    public final SwitchCompat switchManualRotation;
    @NonNull
    public final LinearLayout rowSourceSettings;
    @NonNull
    public final LinearLayout rowClearCache;

    /**
     * Looks up each child by id under rootView in field order, so the tree must come from
     * activity_settings or from a layout with the same ids.
     */
    private SettingsContentBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        btnClose = rootView.findViewById(R.id.btn_settings_close);
        radioGroupDisplayMode = rootView.findViewById(R.id.radio_group_display_mode);
        radioAuto = rootView.findViewById(R.id.radio_auto);
        radioTv = rootView.findViewById(R.id.radio_tv);
        radioMobile = rootView.findViewById(R.id.radio_mobile);
        tvOptionsLayout = rootView.findViewById(R.id.tv_options_layout);
        gridSpanLabel = rootView.findViewById(R.id.grid_span_label);
        seekGridSpan = rootView.findViewById(R.id.seek_grid_span);
        radioGroupSourceRow = rootView.findViewById(R.id.radio_group_source_row);
        radioClassic = rootView.findViewById(R.id.radio_classic);
        radioModern = rootView.findViewById(R.id.radio_modern);
        rowNotifications = rootView.findViewById(R.id.row_notifications);
        tvNotificationStatus = rootView.findViewById(R.id.tv_notification_status);
        rowWidevine = rootView.findViewById(R.id.row_widevine);
        tvWidevineSummary = rootView.findViewById(R.id.tv_widevine_summary);
        rowBackgroundPlay = rootView.findViewById(R.id.row_background_play);
        switchBackgroundPlay = rootView.findViewById(R.id.switch_background_play);
        rowPlaybackCache = rootView.findViewById(R.id.row_playback_cache);
        switchPlaybackCache = rootView.findViewById(R.id.switch_playback_cache);
        rowManualRotation = rootView.findViewById(R.id.row_manual_rotation);
        switchManualRotation = rootView.findViewById(R.id.switch_manual_rotation);
        rowSourceSettings = rootView.findViewById(R.id.row_source_settings);
        rowClearCache = rootView.findViewById(R.id.row_clear_cache);
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsContentBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_settings, null, false));
    }

    /**
     * Wraps a view that is already inflated; the cast throws ClassCastException if rootView is not
     * a ScrollView.
     */
    @NonNull
    public static SettingsContentBinding bind(@NonNull View rootView) {
        return new SettingsContentBinding((ScrollView) rootView);
    }
}
