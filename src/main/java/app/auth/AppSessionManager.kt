/*
 * Obtains and caches a session token for the app's backend, and requests a new one only when the
 * cached token is missing or near expiry, or when a refresh is forced. getSessionToken checks the
 * in-memory token, then the one persisted in tokenStore, then a failure cooldown. It repeats those
 * checks under sessionMutex, builds a request with buildSessionRequest and sends it through
 * sessionApi. A successful response becomes a SessionToken through toSessionToken and is cached
 * and saved. The installed flag must be true before any call, and appContext, preferenceManager
 * and tokenStore must be set before a request is built.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import app.download.Failure2
import app.download.SessionSuccess
import app.playback.AppPreferences
import app.session.SessionToken
import com.lordedex.app.data.model.AppSessionRequest
import com.lordedex.app.data.model.AppSessionResponseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import state.SessionStateHolder
import store.SessionStore
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object AppSessionManager {
    /**
     * Serializes refreshes, so concurrent callers that miss the cache wait and then find the token
     * the first caller stored, instead of each sending its own request.
     */
    val sessionMutex = Mutex()

    @Volatile
    var installed = false
    lateinit var appContext: Context
    lateinit var preferenceManager: AppPreferences
    lateinit var tokenStore: SessionStateHolder

    // The names VideoStreamingApp sets these fields by
    var initialized: Boolean by this::installed
    var sessionStore: SessionStore by this::preferenceManager
    var stateHolder: SessionStateHolder by this::tokenStore
    var sessionState: SessionToken? by this::cachedToken

    @Volatile
    var cachedToken: SessionToken? = null

    @Volatile
    var cachedApkSha256: String? = null
    @Volatile
    var cachedInstallId: String? = null

    /**
     * Epoch ms of the last failed refresh; zero means no failure is pending. A value within
     * SESSION_REFRESH_COOLDOWN_MS of now blocks new requests unless ignoreBackoff is set.
     */
    @Volatile
    var lastFailedAttemptMs: Long = 0L

    private const val SESSION_REFRESH_COOLDOWN_MS = 60_000L

    private const val DEFAULT_TOKEN_TTL_MS = 5 * 60_000L

    @Volatile
    var lastError: String = "Token sesi belum tersedia."

    val sessionApi = SessionApiRepository()

    /**
     * Prefers a token still valid 45 s from now. Failing that, it may return a token valid only at
     * this instant, or null. Example: a token expiring in 30 s fails the skew check, so a refresh
     * is tried; if the refresh fails, that same token is still returned because it is valid with
     * zero skew.
     */
    suspend fun getSessionToken(forceRefresh: Boolean = false, ignoreBackoff: Boolean = false): SessionToken? {
        check(installed) { "AppSessionManager.install(context) harus dipanggil lebih dulu sebelum sesi dipakai." }

        val now = System.currentTimeMillis()
        // The persisted token is only consulted once the store has been set up.
        val inMemoryToken = cachedToken
            ?: (if (::tokenStore.isInitialized) tokenStore.getCachedToken()?.also { cachedToken = it } else null)
        val shouldUseCachedToken = !forceRefresh && inMemoryToken?.isValid(now, skewMs = 45_000L) == true
        if (shouldUseCachedToken) {
            return inMemoryToken
        }
        // A failure at t=1000 ms blocks requests until t=61000 ms; until then only a token valid
        // with no skew is returned.
        val inCooldown = !ignoreBackoff && now - lastFailedAttemptMs < SESSION_REFRESH_COOLDOWN_MS
        if (inCooldown) {
            return inMemoryToken?.takeIf { it.isValid(now, 0L) }
        }

        // The checks are repeated under the lock because another caller may have refreshed or
        // failed while this one waited; without them, a queued caller would send a second request.
        return sessionMutex.withLock {
            val lockedNow = System.currentTimeMillis()
            val lockedToken = cachedToken
                ?: (if (::tokenStore.isInitialized) tokenStore.getCachedToken()?.also { cachedToken = it } else null)
            val lockedCacheIsValid = !forceRefresh && lockedToken?.isValid(lockedNow, skewMs = 45_000L) == true
            if (lockedCacheIsValid) {
                return@withLock lockedToken
            }
            val cooldownActive = !ignoreBackoff && lockedNow - lastFailedAttemptMs < SESSION_REFRESH_COOLDOWN_MS
            if (cooldownActive) {
                return@withLock lockedToken?.takeIf { it.isValid(lockedNow, 0L) }
            }

            // Both steps run on the IO dispatcher because they read package info, may hash the APK
            // file and perform network I/O.
            val request = withContext(Dispatchers.IO) { buildSessionRequest(lockedNow) }
            val sessionResult = withContext(Dispatchers.IO) {
                sessionApi.createSession(request)
            }
            when (sessionResult) {
                is SessionSuccess -> {
                    val token = sessionResult.data.toSessionToken(lockedNow)
                    if (token != null) {
                        cachedToken = token
                        if (::tokenStore.isInitialized) tokenStore.saveToken(token)
                        lastFailedAttemptMs = 0L
                        lastError = ""
                        Log.i("AppSessionManager", "Session token ready trustLevel=${token.trustLevel} expiresAt=${token.expiresAt}")
                        token
                    } else {
                        // An unusable success response counts as a failure and starts the
                        // cooldown, the same as a Failure2 result.
                        lastFailedAttemptMs = lockedNow
                        lastError = "Backend belum mengembalikan token sesi yang bisa dipakai."
                        Log.w("AppSessionManager", lastError)
                        lockedToken?.takeIf { it.isValid(lockedNow, 0L) }
                    }
                }

                is Failure2 -> {
                    lastFailedAttemptMs = lockedNow
                    lastError = sessionResult.message
                    Log.w("AppSessionManager", "Session request failed code=${sessionResult.responseCode} message=${sessionResult.message}")
                    lockedToken?.takeIf { it.isValid(lockedNow, 0L) }
                }
            }
        }
    }

    /**
     * Fills the request from package info, Build fields and preferences. When package info cannot
     * be read, the version name and code fall back to the literals below, and the long version
     * code is truncated to Int.
     */
    fun buildSessionRequest(nowMs: Long): AppSessionRequest {
        val packageInfo = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        }.getOrNull()
        val versionName = packageInfo?.versionName ?: "0.2.7"
        val versionCode = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: 11
        val deviceType = if (preferenceManager.isTvDevice()) "android_tv" else "android_mobile"
        val appInstanceId = preferenceManager.getAppInstanceId()

        // The APK hash and the first signing digest are kept in memory after their first non-blank
        // value, so later requests skip hashing and signature reading; a null or blank result is
        // not kept and is tried again next time.
        return AppSessionRequest(
            appInstanceId = appInstanceId,
            packageName = appContext.packageName,
            appVersionName = versionName,
            appVersionCode = versionCode,
            apkSha256 = cachedApkSha256 ?: appContext.getApkInfoSafely()
                ?.also { if (it.isNotBlank()) cachedApkSha256 = it },
            signingCertSha256 = cachedInstallId ?: AppSignatureReader.read(appContext).sha256Digests.firstOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.also { cachedInstallId = it },
            deviceType = deviceType,
            displayMode = preferenceManager.getDisplayMode(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            model = Build.MODEL.orEmpty(),
            androidApiLevel = Build.VERSION.SDK_INT,
            androidRelease = Build.VERSION.RELEASE.orEmpty(),
            locale = Locale.getDefault().toLanguageTag(),
            clientTimestampMs = nowMs,
        )
    }

    /**
     * runCatching wraps the whole body, so a missing source path, an absent file or any thrown
     * exception, including one from an uninitialized tokenStore, yields null.
     */
    fun Context.getApkInfoSafely(): String? = runCatching {
        val path = applicationInfo?.sourceDir ?: return@runCatching null
        val apkFile = File(path)
        if (!apkFile.exists()) {
            return@runCatching null
        }
        // Reuse the stored hash while the APK file is unchanged.
        val cachedInfo = tokenStore.getCachedApkInfo()
        // The stored hash is used only if path, last-modified time and size all match; an APK at
        // the same path with a new timestamp or size forces a rehash.
        val metadataMatches = cachedInfo?.path == path &&
                cachedInfo.lastModified == apkFile.lastModified() &&
                cachedInfo.size == apkFile.length()
        val cachedSha = cachedInfo?.takeIf { metadataMatches }?.sha256
        if (!cachedSha.isNullOrBlank()) {
            return@runCatching cachedSha
        }
        // Stores the new hash together with the file metadata it was computed from; apply writes
        // to disk asynchronously.
        val sha256 = apkFile.sha256Hex()
        (tokenStore.prefs as SharedPreferences).edit()
            .putString("apk_source_path", path)
            .putLong("apk_file_last_modified_epoch_ms", apkFile.lastModified())
            .putLong("apk_file_size_bytes", apkFile.length())
            .putString("apk_sha256", sha256)
            .apply()
        sha256
    }.getOrNull()

    /**
     * Streams the file through the digest in DEFAULT_BUFFER_SIZE chunks, so the whole APK is never
     * held in memory, then renders each of the 32 digest bytes as two lowercase hex digits, giving
     * 64 characters.
     */
    fun File.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // read returns -1 at end of stream, and only the bytes actually read are passed to
                // update.
                val read = input.read(buffer)
                if (read == -1) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Returns null for a blank access token. Expiry prefers an absolute timestamp in the future,
     * then expiresInSeconds, then the 5-minute default. Example: nowMs=1,000,000 with a past
     * expiresAtEpochMs and expiresInSeconds=120 gives 1,120,000. A blank tokenType becomes Bearer,
     * and a blank sessionId or trustLevel becomes null.
     */
    fun AppSessionResponseData.toSessionToken(nowMs: Long): SessionToken? {
        val token = accessToken?.trim().orEmpty()
        if (token.isBlank()) {
            return null
        }
        val expiresAt = when {
            (expiresAtEpochMs ?: 0L) > nowMs -> expiresAtEpochMs ?: 0L
            (expiresInSeconds ?: 0L) > 0L -> nowMs + ((expiresInSeconds ?: 0L) * 1000L)
            else -> nowMs + DEFAULT_TOKEN_TTL_MS
        }
        // Rejects an expiry that is not in the future, such as one wrapped negative by overflow in
        // the seconds-to-milliseconds arithmetic.
        if (expiresAt <= nowMs) {
            return null
        }
        return SessionToken(
            accessToken = token,
            tokenType = tokenType?.trim()?.takeIf { it.isNotBlank() } ?: "Bearer",
            expiresAt = expiresAt,
            sessionId = sessionId?.takeIf { it.isNotBlank() },
            trustLevel = trustLevel?.takeIf { it.isNotBlank() },
        )
    }
}
