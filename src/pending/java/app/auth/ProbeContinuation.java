package app.auth;

public final class ProbeContinuation extends app.coroutines.SuspendFrame {
    public Object result;
    public int label;

    public long startTime;
    public boolean isCancelled;
    public boolean isRetry;

    public app.token.SessionToken resultHolder;

    public app.sync.Lock2 lastResult;
    public long elapsedTime;
    public int resumeCount;

    public final AppSessionManager owner;

    public ProbeContinuation(AppSessionManager owner, app.coroutines.SuspendFrame completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        // The sign bit marks a resumed call, so getSessionToken continues from the saved label
        // rather than using its false arguments.
        this.label |= Integer.MIN_VALUE;
        return owner.getSessionToken(false, false, this);
    }
}
