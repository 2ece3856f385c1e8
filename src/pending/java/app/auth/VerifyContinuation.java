package app.auth;

/**
 * Continuation state for fetchValidToken.
 */
public final class VerifyContinuation extends app.coroutines.SuspendFrame {
    public Object result; // raw input
    public int label; // suspend state

    public boolean verified;

    public app.token.TokenInfo session;

    public app.sync.Lock2 signature;

    public long startTime;

    public int attempt;

    public VerifyContinuation(app.continuation.Completion completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        // The sign bit marks a resumed call, so fetchValidToken continues from the saved label
        // instead of its false argument.
        this.label |= Integer.MIN_VALUE;
        UserAuthTokenManager instance = UserAuthTokenManager.INSTANCE;
        return UserAuthTokenManager.fetchValidToken(false, this);
    }
}
