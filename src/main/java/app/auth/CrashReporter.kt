package app.auth

import android.content.Context
import android.util.Log
import app.playback.AppPreferences
import com.google.gson.Gson
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.model.CrashReportRequest
import com.lordedex.app.data.model.PendingCrashReport
import java.util.UUID

/**
 * Keeps the last crash on disk until the next launch, where LaunchActivity asks the user whether
 * to send it (api/app/send_crash). Only one report is kept: a newer crash replaces it.
 */
object CrashReporter {
    private const val PREFS_NAME = "lordedex_crash_reports"
    private const val KEY_PENDING = "pending_report"

    @Volatile
    var installed = false

    @Volatile
    var appContext: Context? = null

    /** The handler that was installed before CrashHandler; it gets every crash after recording. */
    @Volatile
    var previousHandler: Thread.UncaughtExceptionHandler? = null

    /** Simple name of the activity last resumed, filled by ActivityLifecycleDispatcher(0). */
    @Volatile
    var currentScreen: String? = null

    private val gson = Gson()

    /**
     * Runs on the crashing thread, so the report is written with commit() before the process ends.
     */
    fun recordCrash(thread: Thread, throwable: Throwable) {
        val context = appContext ?: return
        val report = PendingCrashReport(
            eventId = UUID.randomUUID().toString(),
            message = (throwable.message?.takeIf { it.isNotBlank() } ?: throwable.javaClass.name).take(1000),
            createdAt = AuthCoordinator.currentIsoTimestamp(),
            currentScreen = currentScreen,
            sourceId = runCatching { AppPreferences(context).getLastSourceKey() }.getOrNull(),
            appSessionId = AppSessionManager.cachedToken?.sessionId,
            threadName = thread.name,
            exceptionClass = throwable.javaClass.name,
            stackTrace = Log.getStackTraceString(throwable).take(16000)
        )
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_PENDING, gson.toJson(report))
            .commit()
    }

    /** The stored report, or null when there is none or it cannot be read. */
    fun findPendingReport(context: Context): PendingCrashReport? {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PENDING, null)
            ?: return null
        return runCatching { gson.fromJson(json, PendingCrashReport::class.java) }.getOrNull()
    }

    fun clearPendingReport(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PENDING).apply()
    }

    /**
     * Sends the stored report with the app and device details. The report is removed only when the
     * server accepts it (code 200). Returns true when nothing is left to send.
     */
    suspend fun sendPendingReport(context: Context): Boolean {
        val report = findPendingReport(context) ?: return true
        return try {
            val metadata = AuthCoordinator.buildClientInfo(context, AppPreferences(context), report.sourceId)
            val request = CrashReportRequest(
                eventId = report.eventId,
                message = report.message,
                appVersion = metadata.appVersion,
                appVersionCode = metadata.appVersionCode,
                apkSha256 = metadata.apkSha256,
                signerSha256 = metadata.signerSha256,
                androidVersion = metadata.androidVersion,
                androidApiLevel = metadata.androidApiLevel,
                deviceBrand = metadata.deviceBrand,
                deviceModel = metadata.deviceModel,
                displayMode = metadata.displayMode,
                currentScreen = report.currentScreen,
                sourceId = metadata.sourceId,
                appInstanceId = metadata.appInstanceId,
                createdAt = report.createdAt,
                appSessionId = report.appSessionId,
                threadName = report.threadName,
                exceptionClass = report.exceptionClass,
                stackTrace = report.stackTrace,
                diagnosticContext = report.diagnosticContext
            )
            val response = ServerApiClient.feedbackInstance.submitCrashReport(request)
            if (response.code == 200) {
                clearPendingReport(context)
                true
            } else {
                Log.w("CrashReporter", "Crash report rejected code=${response.code} message=${response.message}")
                false
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w("CrashReporter", "Crash report upload failed", e)
            false
        }
    }
}
