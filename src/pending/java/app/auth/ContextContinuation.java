package app.auth;

import android.content.Context;

public final class ContextContinuation extends app.coroutines.SuspendFrame {
    public Object result;
    public int label;

    public Context appContext;

    public final AuthCoordinator owner;

    public ContextContinuation(AuthCoordinator owner, app.coroutines.SuspendFrame completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        // The sign bit marks a resumed call, so signOutGoogle continues from the saved label.
        this.label |= Integer.MIN_VALUE;
        return owner.signOutGoogle(null, this);
    }
}
