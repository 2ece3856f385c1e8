package app.auth;

import android.content.DialogInterface;

import com.lordedex.app.ui.launch.LaunchActivity;

import app.playback.AppPreferences;

/**
 * Runs one of several cancel actions, chosen by kind:
 * 0) Remember the "don't ask again" notification-permission choice.
 * 1) Clear launch state and resume startup.
 * otherwise) Finish the host activity.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind; // selects which cancel action runs
    public final Object target; // the object the cancel action works on

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int kind = this.kind;
        Object target = this.target;
        // target must match kind: AppPreferences for 0, LaunchActivity for 1, ProgressDialogHost
        // for any other kind. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                ((AppPreferences) target).setNotifPermDismissDontAsk();
                return;
            case 1: {
                LaunchActivity activity = (LaunchActivity) target;
                int stable = LaunchActivity.STABLE;
                // Clearing runs before resumeStartup, so startup continues from the cleared state.
                activity.setDeferNavigation(false);
                activity.resumeStartup();
                return;
            }
            default:
                ((android.app.Activity) target).finish();
        }
    }
}
