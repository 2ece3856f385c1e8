package app.auth

import android.content.Context
import android.support.v4.media.session.a_2
import androidx.lifecycle.f_2
import androidx.lifecycle.l0
import androidx.lifecycle.p_2
import androidx.lifecycle.x_2
import a0.BuilderFinisher
import a5.SurfaceHolderGroup
import app.playback.AppPreferences
import zb.a0_2
import zb.i0_2
import zb.n1_2
import zb.p1_2
import zb.y0_2

/**
 * Process-wide singleton; init registers it once with the process lifecycle, and all state here is
 * shared by every caller.
 */
object AppForegroundObserver2 : f_2 {
    val surfaceHolderGroup = SurfaceHolderGroup(19)

    private val scope = a0_2.b(a_2.S(p1_2(), i0_2.b))

    @Volatile
    private var isPaused = false

    @Volatile
    private var isInitialized = false

    private var appContext: Context? = null

    private var pendingJob: n1_2? = null

    private val lock = Object()
    private val activeJobs = mutableSetOf<y0_2>()

    lateinit var storage: AppPreferences
        private set

    /**
     * False while paused or when no token is cached; every job start goes through this check.
     */
    fun isReady(): Boolean {
        if (isPaused) return false
        if (UserAuthTokenManager.getCachedToken() == null) return false
        return true
    }

    fun stop() {
        // Paused is set before cancelling, so runJob calls arriving during or after stop return
        // early.
        isPaused = true
        
        val pending = pendingJob
        if (pending != null) {
            a0_2.e(pending)
        }
        pendingJob = null

        // The set is copied and cleared under the lock, and the copies are cancelled after the
        // lock is released.
        val toCancel = synchronized(lock) {
            val list = activeJobs.toList()
            activeJobs.clear()
            list
        }
        toCancel.forEach { job -> a0_2.e(job) }
    }

    fun runJob(source: String) {
        // Does nothing before init or while isReady is false.
        if (appContext == null || !isReady()) return
        val job = a0_2.p(scope, null, PresenceTask(source, null, 0), 1)
        synchronized(lock) {
            activeJobs.add(job)
        }
        job.J(false, true, CompletionCallback(0, job))

        // Calls job.S again until it returns 0 or 1; any other value repeats the call.
        var state: Int
        do {
            state = job.S(job.F())
        } while (state != 0 && state != 1)
    }

    override fun a(owner: x_2) {
        BuilderFinisher.d(owner)
    }

    override fun b(owner: x_2) {}

    override fun c(owner: x_2) {
        BuilderFinisher.c(owner)
    }

    override fun g(owner: x_2) {}

    override fun i(owner: x_2) {
        if (!isReady()) {
            pendingJob?.let { a0_2.e(it) }
            pendingJob = null
            return
        }
        runJob("foreground")

        pendingJob?.let { a0_2.e(it) }
        pendingJob = null
        // Readiness is checked again because stop or token loss can happen while runJob runs.
        if (!isReady()) return
        pendingJob = a0_2.p(scope, null, FallbackPresenceTask(2, null, 0), 3)
    }

    override fun j(owner: x_2) {
        pendingJob?.let { a0_2.e(it) }
        pendingJob = null

        if (isReady()) {
            runJob("background")
        }
    }

    fun init(context: Context) {
        // Later calls are ignored, including their context.
        if (isInitialized) return
        isInitialized = true

        // Keeps the application context rather than the caller's, so no Activity is held by this
        // singleton.
        val applicationContext = context.applicationContext
        appContext = applicationContext
        storage = AppPreferences(applicationContext)
        
        // Observe the process lifecycle to detect foreground/background changes
        l0.w.t.a(this)
    }

    /**
     * Clears the paused state and restarts presence updates while the process is started.
     */
    fun resume() {
        // The pause is cleared even when nothing restarts because init has not run, the token is
        // missing or the process is below STARTED.
        isPaused = false
        
        if (isInitialized && isReady()) {
            // Only restart while the process is at least started
            if (l0.w.t.d >= p_2.STARTED) {
                runJob("foreground")

                pendingJob?.let { a0_2.e(it) }
                pendingJob = null
                if (isReady()) {
                    pendingJob = a0_2.p(scope, null, FallbackPresenceTask(2, null, 0), 3)
                }
            }
        }
    }

}
