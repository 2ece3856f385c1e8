/*
 * Handler whose messages run on the looper passed in, not necessarily the main one; one
 * constructor also takes a Handler.Callback for handling messages.
 */
package app.telemetry;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends android.os.Handler {
    public MainThreadHandler(Looper looper, int variant) {
        // Every variant sets up the handler the same way
        super(looper);
        Looper.getMainLooper();
    }

    public MainThreadHandler(android.os.Looper looper) {
        super(looper);
    }

    public MainThreadHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
