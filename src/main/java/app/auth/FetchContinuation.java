/*
 * Keeps the URL and AppPreferences of AuthCoordinator.handlePaymentStatus across a suspension.
 */
package app.auth;

import app.playback.AppPreferences;

public final class FetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public String fetchUrl;
    public AppPreferences fetchResult;

    public final AuthCoordinator owner;

    public FetchContinuation(AuthCoordinator owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        // All five null arguments are placeholders on resumption, and the owner reads fetchUrl and
        // fetchResult from this object.
        return owner.handlePaymentStatus(null, null, null, null, null, this);
    }
}
