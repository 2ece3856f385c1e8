package app.auth

import android.app.Activity
import android.app.Application
import android.os.Bundle
import core.ForegroundGuard

/**
 * Activity callbacks registered by VideoStreamingApp, picked by kind: 0 tells CrashReporter which
 * screen is in front, 1 feeds ForegroundGuard, and any other kind starts the presence observer
 * once an activity resumes.
 */
class ActivityLifecycleDispatcher(private val kind: Int) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        when (kind) {
            0 -> CrashReporter.currentScreen = activity.javaClass.simpleName
            1 -> ForegroundGuard.trackActivity(activity, true)
            else -> AppForegroundObserver2.init(activity.applicationContext)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (kind == 1) {
            ForegroundGuard.releaseActivity(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
