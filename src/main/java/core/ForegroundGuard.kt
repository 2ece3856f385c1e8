package core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.auth.ActivityWatchdog
import app.auth.AppBackgroundTask
import app.auth.detectProxyOrVpn
import app.auth.findSuspiciousTraces
import app.auth.listLauncherInterceptors
import com.lordedex.app.ui.launch.LaunchActivity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Repeats the launch protection checks (interceptor apps, VPN, proxy) and the runtime trace scan
 * while an activity other than LaunchActivity is in front. ActivityWatchdog re-runs them every
 * 2.5 s; the first time anything is found, AppBackgroundTask kind 1 sends the user back to
 * LaunchActivity, which shows the block screen.
 */
object ForegroundGuard {
    /** Set once by VideoStreamingApp when the lifecycle callbacks are registered. */
    @JvmField
    val registered = AtomicBoolean(false)

    /** True while one round of checks is running. */
    @JvmField
    val watcherActive = AtomicBoolean(false)

    /** Set when the guard has sent the user back to LaunchActivity; it acts once per process. */
    @JvmField
    val triggered = AtomicBoolean(false)

    /** The resumed activity, cleared when it pauses. */
    @JvmField
    @Volatile
    var activityRef: WeakReference<Activity>? = null

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    private val watchdog = ActivityWatchdog()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Records activity as the current one and checks it. restartWatchdog (true on resume) restarts
     * the 2.5 s polling; the watchdog itself passes false.
     */
    @JvmStatic
    fun trackActivity(activity: Activity, restartWatchdog: Boolean) {
        activityRef = WeakReference(activity)
        // The launch screen runs the same checks itself.
        if (activity is LaunchActivity) return
        if (restartWatchdog) {
            handler.removeCallbacks(watchdog)
            handler.postDelayed(watchdog, 2500L)
        }
        if (triggered.get() || !watcherActive.compareAndSet(false, true)) return
        val context = activity.applicationContext
        scope.launch {
            val issues = runCatching {
                (listLauncherInterceptors(context) + detectProxyOrVpn(context)).map { it.kind.ordinal }
            }.getOrDefault(emptyList())
            val runtime = ArrayList(findSuspiciousTraces().map { "${it.code}:${it.evidence}" })
            withContext(Dispatchers.Main) {
                AppBackgroundTask(1, issues, runtime, context).invokeSuspend()
            }
        }
    }

    /** Forgets activity if it is still the current one. */
    @JvmStatic
    fun releaseActivity(activity: Activity) {
        if (activityRef?.get() === activity) {
            activityRef = null
            handler.removeCallbacks(watchdog)
        }
    }
}
