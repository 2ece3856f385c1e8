/*
 * Keeps the API client, preferences, value, code and key of AuthCoordinator.processPaymentResult
 * across its suspensions.
 */
package app.auth;

import app.playback.AppPreferences;
import app.work2.ApiClientHolder;

/** Continuation state for processPaymentResult. */
public final class SessionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public ApiClientHolder request;

    public AppPreferences resultHolder;

    public String value;

    public Integer code;

    public String key;

    public final AuthCoordinator owner;

    public SessionContinuation(AuthCoordinator owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        // All six null arguments are placeholders on resumption, and processPaymentResult reads
        // the fields above instead.
        return owner.processPaymentResult(null, null, null, null, null, null, this);
    }
}
