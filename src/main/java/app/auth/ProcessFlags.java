/*
 * A process-wide flag recording whether the foreground-resume hook is already registered.
 */
package app.auth;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProcessFlags {
    public static final AtomicBoolean foregroundResumeRegistered = new AtomicBoolean(false);
}
