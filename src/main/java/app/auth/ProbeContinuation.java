/*
 * Keeps the timing, flags, token holder and mutex of AppSessionManager.getSessionToken across a
 * suspension.
 */
package app.auth;

public final class ProbeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    public long startTime;
    public boolean isCancelled;
    public boolean isRetry;

    public app.session.SessionToken resultHolder;

    public kotlinx.coroutines.sync.Mutex lastResult;
    public long elapsedTime;
    /**
     * Counts how many times the call has resumed through this object.
     */
    public int resumeCount;

    public final AppSessionManager owner;

    public ProbeContinuation(AppSessionManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        // The false arguments are placeholders on resumption, and the owner reads isCancelled and
        // isRetry from the fields here.
        return owner.getSessionToken(false, false, this);
    }
}
