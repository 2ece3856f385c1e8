package app.auth;

import android.content.Context;

import app.fonts.EmojiFontTask;

/** Continuation state for clearCredentialStateAndRetry. */
public final class ConfigContinuation extends app.coroutines.SuspendFrame {
    public Object result;
    public int label;

    public EmojiFontTask config;

    public Context appContext;

    public app.credentials.CredentialSession session;

    public final AuthCoordinator owner;

    public ConfigContinuation(AuthCoordinator owner, app.coroutines.SuspendFrame completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        this.result = input;
        // The sign bit marks a resumed call, so clearCredentialStateAndRetry continues from the
        // saved label instead of its null arguments.
        this.label |= Integer.MIN_VALUE;
        return owner.clearCredentialStateAndRetry(null, null, null, null, this);
    }
}
