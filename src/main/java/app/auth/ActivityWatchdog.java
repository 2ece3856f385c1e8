package app.auth;

import android.app.Activity;

import com.lordedex.app.ui.launch.LaunchActivity;
import core.ForegroundGuard;

import java.lang.ref.Reference;

/**
 * Re-checks the current activity every 2.5 seconds until a LaunchActivity or no activity is current.
 */
public final class ActivityWatchdog implements Runnable {
    @Override
    public final void run() {
        Activity activity = null;
        // Read the current activity.
        Reference ref = ForegroundGuard.activityRef;
        if (ref != null) {
            activity = (Activity) ref.get();
        }
        // Polling stops once there is no reference, the reference is cleared, or a LaunchActivity
        // is current.
        if (activity != null && !(activity instanceof LaunchActivity)) {
            ForegroundGuard.trackActivity(activity, false);
            // Reposts itself, so one instance keeps checking every 2500 ms on the shared handler.
            ForegroundGuard.handler.postDelayed(this, 2500L);
        }
    }
}
