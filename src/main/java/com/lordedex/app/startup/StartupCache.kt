package com.lordedex.app.startup

import app.download.StartupHomeSnapshot

/**
 * Hand-over between the launch screen and the first screen after it. LaunchActivity fills
 * pendingSnapshot with the first home data; OnboardingActivity or the home screen takes it once and
 * clears it.
 */
object StartupCache {
    @Volatile
    var pendingSnapshot: StartupHomeSnapshot? = null

    /**
     * Whether the last launch bootstrap reached the backend: null until it has run, and cleared
     * when the user continues past a failed bootstrap so the next run checks again.
     */
    @Volatile
    var initLoadingWasConnected: Boolean? = null
}
