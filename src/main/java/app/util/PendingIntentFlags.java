/*
 * Computes a flag value once at class load: nonzero on API level 23 and above, 0 on older devices.
 */
package app.util;

import android.os.Build;

public abstract class PendingIntentFlags {
    public static final int pendingIntentFlags;

    static {
        int i;
        if (Build.VERSION.SDK_INT >= 23) {
            i = 67108864;
        } else {
            i = 0;
        }
        pendingIntentFlags = i;
    }
}
