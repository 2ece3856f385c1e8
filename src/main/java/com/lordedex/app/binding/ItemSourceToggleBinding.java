package com.lordedex.app.binding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

/**
 * Views of item_source_toggle, one row of the source settings list.
 */
public final class ItemSourceToggleBinding implements ViewBinding {
    @NonNull
    public final LinearLayout root;
    @NonNull
    public final SwitchCompat switchEnabled;
    @NonNull
    public final TextView tvSourceDescription;
    @NonNull
    public final TextView tvSourceName;
    @NonNull
    public final TextView tvSourceStatus;

    public ItemSourceToggleBinding(@NonNull LinearLayout root, @NonNull SwitchCompat switchEnabled,
            @NonNull TextView tvSourceDescription, @NonNull TextView tvSourceName, @NonNull TextView tvSourceStatus) {
        this.root = root;
        this.switchEnabled = switchEnabled;
        this.tvSourceDescription = tvSourceDescription;
        this.tvSourceName = tvSourceName;
        this.tvSourceStatus = tvSourceStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }
}
