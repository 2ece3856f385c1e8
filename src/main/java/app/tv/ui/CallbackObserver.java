/*
 * Adapts a Kotlin Function1 callback to a LiveData Observer. The type code chooses how the
 * callback is cast before it is invoked, and equals and hashCode delegate to the wrapped function.
 * As a result, two wrappers around the same function compare equal and hash alike.
 */
package app.tv.ui;

import androidx.lifecycle.Observer;

import app.auth.LambdaAdapter;
import kotlin.jvm.functions.Function1;
import app.player.ui.PlayerCallback;

public final class CallbackObserver implements Observer {
    public final int type;
    public final Function1 callback;

    public CallbackObserver(Function1 callback, int type) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void onChanged(Object obj) {
        // For type 0 and for other codes, the cast throws ClassCastException if the callback is
        // not that class. After the cast, each case makes the same Function1.invoke call.
        switch (this.type) {
            case 0:
                ((LambdaAdapter) this.callback).invoke(obj);
                return;
            case 1:
                this.callback.invoke(obj);
                return;
            default:
                ((PlayerCallback) this.callback).invoke(obj);
                return;
        }
    }

    /**
     * Returns the wrapped callback itself, only cast according to the type. equals calls this on
     * the other observer to compare the wrapped functions.
     */
    public final Function1 getFunctionDelegate() {
        switch (this.type) {
            case 0:
                return (LambdaAdapter) this.callback;
            case 1:
                return this.callback;
            default:
                return (PlayerCallback) this.callback;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        switch (this.type) {
            case 0: {
                boolean z = false;
                // Checking instanceof CallbackObserver already implies Observer. Only the wrapped
                // functions are compared and the type fields are ignored, so a type 0 wrapper and
                // a type 1 wrapper around the same function are equal.
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    z = ((LambdaAdapter) this.callback).equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return z;
            }
            case 1: {
                boolean z2 = false;
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    z2 = this.callback.equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return z2;
            }
            default: {
                boolean z3 = false;
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    z3 = ((PlayerCallback) this.callback).equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return z3;
            }
        }
    }

    @Override
    public final int hashCode() {
        switch (this.type) {
            case 0:
                return ((LambdaAdapter) this.callback).hashCode();
            case 1:
                return this.callback.hashCode();
            default:
                return ((PlayerCallback) this.callback).hashCode();
        }
    }
}
