/*
 * Keeps the application context of AuthCoordinator.signOutGoogle across a suspension so that the
 * sign-out can resume.
 */
package app.auth;

import android.content.Context;

public final class ContextContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public Context appContext;

    public final AuthCoordinator owner;

    public ContextContinuation(AuthCoordinator owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        // The null argument is not used on resumption, and the owner reads the saved appContext
        // instead.
        return owner.signOutGoogle(null, this);
    }
}
