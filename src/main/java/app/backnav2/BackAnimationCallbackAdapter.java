/*
 * Forwards the platform's back-animation callbacks to a BackProgressListener, wrapping each
 * BackEvent in a BackEventCompat. Start, progress and cancel reach the listener only while the
 * shared BackCallbackRegistrar holds a registered callback, so they stop once unregister clears
 * it.
 */
package app.backnav2;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import app.backnav.BackEventCompat;

public final class BackAnimationCallbackAdapter implements OnBackAnimationCallback {
    public final BackProgressListener callbacks;
    public final BackCallbackRegistrar spec;

    public BackAnimationCallbackAdapter(BackCallbackRegistrar searchBinding, BackProgressListener backProgressListener) {
        this.spec = searchBinding;
        this.callbacks = backProgressListener;
    }

    @Override
    public final void onBackCancelled() {
        if (this.spec.backCallback != null) {
            this.callbacks.onBackCancelled();
        }
    }

    @Override
    public final void onBackInvoked() {
        // Unlike the other three methods, this one does not check the registrar, so a completed
        // gesture is delivered even after backCallback was cleared.
        this.callbacks.onBackInvoked();
    }

    @Override
    public final void onBackProgressed(BackEvent backEvent) {
        if (this.spec.backCallback != null) {
            this.callbacks.onBackProgressed(new BackEventCompat(backEvent));
        }
    }

    @Override
    public final void onBackStarted(BackEvent backEvent) {
        if (this.spec.backCallback != null) {
            this.callbacks.onBackStarted(new BackEventCompat(backEvent));
        }
    }
}
