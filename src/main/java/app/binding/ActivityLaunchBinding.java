package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lordedex.app.R;

/**
 * Views of activity_launch, LaunchActivity's single screen: badge, title, message, progress with
 * its value and status line, the two action buttons and the footer. Every state (loading, error,
 * sign-in, block screens) only changes the texts and visibilities of these views.
 */
public final class ActivityLaunchBinding {
    @NonNull
    public final LinearLayout root;
    @NonNull
    public final TextView tvLaunchBadge;
    @NonNull
    public final TextView tvLaunchTitle;
    @NonNull
    public final TextView tvLaunchMessage;
    @NonNull
    public final ProgressBar progressLaunch;
    @NonNull
    public final TextView tvLaunchProgressValue;
    @NonNull
    public final TextView tvLaunchStatus;
    /** The status line again, under the name the sign-in steps use. */
    @NonNull
    public final TextView statusText;
    @NonNull
    public final LinearLayout layoutLaunchActions;
    @NonNull
    public final TextView btnLaunchRetry;
    @NonNull
    public final TextView btnLaunchContinue;
    @NonNull
    public final TextView tvLaunchFooter;

    private ActivityLaunchBinding(@NonNull LinearLayout root) {
        this.root = root;
        this.tvLaunchBadge = root.findViewById(R.id.tvLaunchBadge);
        this.tvLaunchTitle = root.findViewById(R.id.tvLaunchTitle);
        this.tvLaunchMessage = root.findViewById(R.id.tvLaunchMessage);
        this.progressLaunch = root.findViewById(R.id.progressLaunch);
        this.tvLaunchProgressValue = root.findViewById(R.id.tvLaunchProgressValue);
        this.tvLaunchStatus = root.findViewById(R.id.tvLaunchStatus);
        this.statusText = this.tvLaunchStatus;
        this.layoutLaunchActions = root.findViewById(R.id.layoutLaunchActions);
        this.btnLaunchRetry = root.findViewById(R.id.btnLaunchRetry);
        this.btnLaunchContinue = root.findViewById(R.id.btnLaunchContinue);
        this.tvLaunchFooter = root.findViewById(R.id.tvLaunchFooter);
    }

    @NonNull
    public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_launch, null, false);
        return new ActivityLaunchBinding((LinearLayout) view);
    }
}
