/*
 * Holds at most one OnBackInvokedCallback per instance, registered on the dispatcher found from a
 * view and cleared again by unregister. The adapter reads backCallback to decide whether to
 * forward gesture events.
 */
package app.backnav2;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

public class BackCallbackRegistrar {
    public OnBackInvokedCallback backCallback;

    public OnBackInvokedCallback createCallback(final BackProgressListener callbacks) {
        Objects.requireNonNull(callbacks);
        // The returned callback only calls onBackInvoked; the null check makes a missing listener
        // fail here rather than on the first back press.
        return callbacks::onBackInvoked;
    }

    public void register(BackProgressListener callbacks, View view, boolean prioritize) {
        OnBackInvokedDispatcher invokedDispatcher;
        // A second register call is ignored while a callback is held, and nothing is registered
        // when the view yields no dispatcher.
        if (this.backCallback == null && (invokedDispatcher = view.findOnBackInvokedDispatcher()) != null) {
            this.backCallback = createCallback(callbacks);
            // 1000000 is the platform's overlay priority, which puts this callback ahead of
            // callbacks at the default priority 0.
            invokedDispatcher.registerOnBackInvokedCallback(prioritize ? 1000000 : 0, this.backCallback);
        }
    }

    public void unregister(View view) {
        OnBackInvokedDispatcher invokedDispatcher = view.findOnBackInvokedDispatcher();
        // With no dispatcher, backCallback stays set, so the adapter keeps forwarding events.
        if (invokedDispatcher == null) {
            return;
        }
        invokedDispatcher.unregisterOnBackInvokedCallback(this.backCallback);
        this.backCallback = null;
    }
}
