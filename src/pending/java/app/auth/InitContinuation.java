package app.auth;

import android.content.Context;

import app.fonts.EmojiFontTask;

public final class InitContinuation extends app.coroutines.SuspendFrame {
    public Object result;
    public int label;

    public EmojiFontTask config;

    public Context appContext;

    public String tag;

    public app.credentials.CredentialSession session;

    public long startTime;
    public boolean isDebug;

    public final AuthCoordinator owner;

    public InitContinuation(AuthCoordinator owner, app.coroutines.SuspendFrame completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        // The sign bit marks a resumed call, so requestCredentialWithRetry continues from the
        // saved label instead of its null and false arguments.
        this.label |= Integer.MIN_VALUE;
        return owner.requestCredentialWithRetry(null, null, null, false, this);
    }
}
