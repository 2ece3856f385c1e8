package app.telemetry;

import f7.c_2;

public abstract class TelemetryFeatures {
    public static final c_2 CLIENT_TELEMETRY = new c_2(1L, "CLIENT_TELEMETRY");
    /**
     * Lists every feature declared in this class, so a new constant must be added here too.
     */
    public static final c_2[] ALL = {CLIENT_TELEMETRY};
}
