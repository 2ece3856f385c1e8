/*
 * Keeps the state of UserAuthTokenManager.fetchValidToken across a suspension: a verified flag,
 * token info, mutex, start time and attempt count.
 */
package app.auth;

/**
 * Continuation state for fetchValidToken.
 */
public final class VerifyContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result; // raw input
    public int label; // suspend state

    public boolean verified;

    public app.session.TokenInfo session;

    public kotlinx.coroutines.sync.Mutex signature;

    public long startTime;

    public int attempt;

    /**
     * Unlike its sibling classes, this one keeps no owner reference, because the target method is
     * static on UserAuthTokenManager.
     */
    public VerifyContinuation(kotlin.coroutines.Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        this.label |= Integer.MIN_VALUE;
        UserAuthTokenManager instance = UserAuthTokenManager.INSTANCE;
        // The false argument is a placeholder on resumption, and fetchValidToken reads verified
        // and the other fields from this object.
        return UserAuthTokenManager.fetchValidToken(false, this);
    }
}
