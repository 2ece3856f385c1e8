/*
 * Keeps the name, code and AppPreferences of AuthCoordinator.verifyPendingPayment across a
 * suspension.
 */
package app.auth;

import app.playback.AppPreferences;

public final class ResolveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public String resolvedName;
    public Integer resolvedCode;
    public AppPreferences resolved;

    public final AuthCoordinator owner;

    public ResolveContinuation(AuthCoordinator owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        // The null arguments are placeholders on resumption, and the owner reads resolvedName,
        // resolvedCode and resolved from this object.
        return owner.verifyPendingPayment(null, null, null, null, this);
    }
}
