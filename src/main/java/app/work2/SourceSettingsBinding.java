/*
 * Groups the source settings screen's views, passed in already found, and exposes rootLayout
 * through ViewBinding's getRoot so it can be used wherever a ViewBinding is accepted.
 */
package app.work2;

import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * Views of activity_source_settings that SourceSettingsActivity looks up.
 */
public final class SourceSettingsBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final ProgressBar loadingIndicator;
    @NonNull
    public final RecyclerView rvSources;
    @NonNull
    public final Toolbar toolbar;

    /**
     * Only stores the references, with no lookup or null check, so each argument must belong to
     * the same inflated tree as rootLayout.
     */
    public SourceSettingsBinding(@NonNull ConstraintLayout rootLayout, @NonNull ImageButton btnBack,
            @NonNull ProgressBar loadingIndicator, @NonNull RecyclerView rvSources, @NonNull Toolbar toolbar) {
        this.rootLayout = rootLayout;
        this.btnBack = btnBack;
        this.loadingIndicator = loadingIndicator;
        this.rvSources = rvSources;
        this.toolbar = toolbar;
    }

    /**
     * Returns the same rootLayout instance on every call.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
