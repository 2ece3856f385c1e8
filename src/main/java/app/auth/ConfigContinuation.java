/*
 * Keeps the request, application context and credential manager of
 * AuthCoordinator.clearCredentialStateAndRetry between its suspensions, so that the call can carry
 * on where it stopped.
 */
package app.auth;

import android.content.Context;

import androidx.credentials.GetCredentialRequest;

/** Continuation state for clearCredentialStateAndRetry. */
public final class ConfigContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public GetCredentialRequest config;

    public Context appContext;

    public androidx.credentials.CredentialManager session;

    public final AuthCoordinator owner;

    public ConfigContinuation(AuthCoordinator owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        // Setting the sign bit of label marks a resumption. The owner is called with null for
        // every argument, so it must take its inputs from the fields saved here.
        this.label |= Integer.MIN_VALUE;
        return owner.clearCredentialStateAndRetry(null, null, null, null, this);
    }
}
