package app.auth

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Counts how often the app came to the foreground. VideoStreamingApp adds it to the process
 * lifecycle once; startCount numbers the foreground sessions, so a prompt can be limited to one
 * per session (DonationDialogs.lastShownSession).
 */
object AppForegroundObserver : DefaultLifecycleObserver {
    @Volatile
    var started = false

    @Volatile
    var startCount = 0

    override fun onStart(owner: LifecycleOwner) {
        startCount++
    }
}
