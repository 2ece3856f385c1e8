/*
 * Keeps the state of AuthCoordinator.requestCredentialWithRetry across a suspension: the request,
 * context, tag, credential manager, a start time and a debug flag.
 */
package app.auth;

import android.content.Context;

import androidx.credentials.GetCredentialRequest;

public final class InitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public GetCredentialRequest config;

    public Context appContext;

    public String tag;

    public androidx.credentials.CredentialManager session;

    /**
     * Saved here so that the elapsed time can still be measured after the call resumes.
     */
    public long startTime;
    public boolean isDebug;

    public final AuthCoordinator owner;

    public InitContinuation(AuthCoordinator owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        // The null and false arguments are placeholders on resumption, and the owner reads its
        // inputs from the fields above.
        return owner.requestCredentialWithRetry(null, null, null, false, this);
    }
}
