/*
 * Carries the feedback screen's nine views, passed in already found, and implements ViewBinding
 * with rootLayout as the root. The form views (category spinner, message field, submit button with
 * its progress bar, and the status and metadata texts) are held alongside layoutAdminCrashTools, a
 * container with its own field.
 */
package c2;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Views of activity_feedback that FeedbackActivity uses.
 */
public final class FeedbackBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final AppCompatButton btnSubmit;
    @NonNull
    public final EditText etMessage;
    @NonNull
    public final LinearLayout layoutAdminCrashTools;
    @NonNull
    public final ProgressBar progressSubmit;
    @NonNull
    public final AppCompatSpinner spinnerCategory;
    @NonNull
    public final TextView tvMetadata;
    @NonNull
    public final TextView tvStatus;

    /**
     * Assigns each argument unchanged, in parameter order; tvMetadata and tvStatus are both
     * TextViews, so passing them swapped compiles but shows each text in the other's place.
     */
    public FeedbackBinding(@NonNull ConstraintLayout rootLayout, @NonNull ImageButton btnBack,
            @NonNull AppCompatButton btnSubmit, @NonNull EditText etMessage,
            @NonNull LinearLayout layoutAdminCrashTools, @NonNull ProgressBar progressSubmit,
            @NonNull AppCompatSpinner spinnerCategory, @NonNull TextView tvMetadata, @NonNull TextView tvStatus) {
        this.rootLayout = rootLayout;
        this.btnBack = btnBack;
        this.btnSubmit = btnSubmit;
        this.etMessage = etMessage;
        this.layoutAdminCrashTools = layoutAdminCrashTools;
        this.progressSubmit = progressSubmit;
        this.spinnerCategory = spinnerCategory;
        this.tvMetadata = tvMetadata;
        this.tvStatus = tvStatus;
    }

    /**
     * Hands back the rootLayout given to the constructor.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
