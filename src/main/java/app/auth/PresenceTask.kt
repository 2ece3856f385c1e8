/*
 * Sends presence heartbeats to the backend. PresenceTask reads the instance id, last source, TV
 * flag and display mode from AppForegroundObserver2's storage and the session id from its
 * presenceSession, adds device and app details, and posts one request. FallbackPresenceTask loops,
 * waiting first and then calling AppForegroundObserver2.runJob with "heartbeat". Both return
 * blocks for the caller to launch, and a heartbeat can only be built once AppHelpers.appContext is
 * set.
 */
package app.auth

import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.lordedex.app.data.api.AppPresenceApiClient
import com.lordedex.app.data.model.AppPresenceHeartbeatRequest
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * One presence heartbeat (api/app/presence/heartbeat) of the signed-in app, with eventType the
 * lifecycle source ("foreground", "background", "heartbeat"). A failure is only logged.
 */
fun PresenceTask(source: String, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
    try {
        val observer = AppForegroundObserver2
        // An unset context throws IllegalStateException, which the general catch below logs, so
        // that heartbeat is skipped instead of crashing the caller.
        val context = AppHelpers.appContext ?: error("AppHelpers.appContext is not set")
        val preferences = observer.storage
        // A failed lookup only leaves packageInfo null: the version name is then sent empty and
        // the version code as 0.
        val packageInfo = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val request = AppPresenceHeartbeatRequest(
            appInstanceId = preferences.getAppInstanceId(),
            sessionId = observer.presenceSession.sessionId,
            eventType = source,
            sourceId = preferences.getLastSourceKey(),
            deviceType = if (preferences.isTvDevice()) "android_tv" else "android_mobile",
            uiMode = preferences.getDisplayMode(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            model = Build.MODEL.orEmpty(),
            androidSdkInt = Build.VERSION.SDK_INT,
            androidRelease = Build.VERSION.RELEASE.orEmpty(),
            appVersionName = packageInfo?.versionName.orEmpty(),
            appVersionCode = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: 0,
            packageName = context.packageName,
            locale = Locale.getDefault().toLanguageTag(),
            sentAtEpochMs = System.currentTimeMillis()
        )
        val response = AppPresenceApiClient.instance.sendHeartbeat(request)
        // A non-200 answer is logged and dropped; nothing here retries it.
        if (response.code != 200) {
            Log.w("AppPresence", "Heartbeat rejected code=${response.code}")
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled job stops instead of being logged as a failed heartbeat by the
        // next catch.
        throw e
    } catch (e: Exception) {
        Log.w("AppPresence", "Heartbeat failed source=$source", e)
    }
}

/**
 * Keeps the presence alive while the app is in the foreground: a "heartbeat" every [minutes]
 * minutes until the observer cancels the job (background, stop, sign-out).
 */
fun FallbackPresenceTask(minutes: Int, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
    while (isActive) {
        // The wait comes before each send: with minutes = 5 the first heartbeat goes out 300000 ms
        // after start, and a cancel during the delay ends the loop.
        delay(minutes * 60_000L)
        AppForegroundObserver2.runJob("heartbeat")
    }
}
