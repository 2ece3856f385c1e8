/*
 * Drives presence updates from the process lifecycle. `init` registers this singleton with
 * `ProcessLifecycleOwner` once. After that, each start launches a "foreground" `PresenceTask` plus
 * a `FallbackPresenceTask` held in `pendingJob`, and each stop cancels that fallback and launches
 * a "background" task. Every launch first passes `isReady`, which needs an unpaused observer and a
 * cached token. `stop()` pauses and cancels the fallback and every tracked task. `resume()` clears
 * the pause and repeats the start work if the process is already started.
 */
package app.auth

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.auth.PresenceSession
import app.playback.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object AppForegroundObserver2 : DefaultLifecycleObserver {
    val presenceSession = PresenceSession()

    /**
     * `SupervisorJob` keeps one failing task from cancelling the scope and the other presence
     * jobs, and tasks run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var isPaused = false

    @Volatile
    private var isInitialized = false

    private var appContext: Context? = null

    private var pendingJob: Job? = null

    private val lock = Object()
    /**
     * Holds jobs launched by `runJob` that have not completed yet; it is read and written only
     * inside `synchronized(lock)`.
     */
    private val activeJobs = mutableSetOf<Job>()

    lateinit var storage: AppPreferences
        private set

    fun isReady(): Boolean {
        if (isPaused) return false
        if (UserAuthTokenManager.getCachedToken() == null) return false
        return true
    }

    fun stop() {
        isPaused = true
        
        val pending = pendingJob
        if (pending != null) {
            pending.cancel()
        }
        pendingJob = null

        val toCancel = synchronized(lock) {
            val list = activeJobs.toList()
            activeJobs.clear()
            list
        }
        toCancel.forEach { job -> job.cancel() }
    }

    fun runJob(source: String) {
        // `appContext` is set only by `init`, so this returns without launching anything before
        // `init` has run.
        if (appContext == null || !isReady()) return
        val job = scope.launch(block = PresenceTask(source, null, 0))
        // Registration uses the same lock as `stop()`, so if `stop()` has set `isPaused` by now,
        // the new job is cancelled instead of tracked and none escapes the cancel-all.
        synchronized(lock) {
            if (isPaused) {
                job.cancel()
                return
            }
            activeJobs.add(job)
        }
        // Drops the job from the set once it finishes or is cancelled; if it has already
        // completed, the handler runs at once.
        job.invokeOnCompletion { synchronized(lock) { activeJobs.remove(job) } }
        job.start()
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {}

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {}

    override fun onStart(owner: LifecycleOwner) {
        if (!isReady()) {
            pendingJob?.let { it.cancel() }
            pendingJob = null
            return
        }
        runJob("foreground")

        pendingJob?.let { it.cancel() }
        pendingJob = null
        // Readiness is checked again, so no fallback is scheduled if a pause or missing token
        // arises after the foreground job was launched.
        if (!isReady()) return
        pendingJob = scope.launch(block = FallbackPresenceTask(2, null, 0))
    }

    override fun onStop(owner: LifecycleOwner) {
        pendingJob?.let { it.cancel() }
        pendingJob = null

        if (isReady()) {
            runJob("background")
        }
    }

    fun init(context: Context) {
        if (isInitialized) return
        isInitialized = true

        val applicationContext = context.applicationContext
        appContext = applicationContext
        storage = AppPreferences(applicationContext)
        
        // Observe the process lifecycle to detect foreground/background changes
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Clears the paused state and restarts presence updates while the process is started.
     */
    fun resume() {
        isPaused = false
        
        if (isInitialized && isReady()) {
            // Only restart while the process is at least started
            if (ProcessLifecycleOwner.get().lifecycle.currentState >= State.STARTED) {
                runJob("foreground")

                pendingJob?.let { it.cancel() }
                pendingJob = null
                if (isReady()) {
                    pendingJob = scope.launch(block = FallbackPresenceTask(2, null, 0))
                }
            }
        }
    }

}
