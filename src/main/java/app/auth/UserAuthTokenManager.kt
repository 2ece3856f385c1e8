/*
 * Keeps the signed-in user's token pair in memory and in a persisted store, and hands out an
 * access token that is refreshed on demand. install must run first; it builds the store and
 * preferences and loads the saved token into memory. getCachedToken serves every read and falls
 * back to the store when the memory copy is null. runBlocking either returns the cached token,
 * clears the session, or calls the refresh endpoint under a mutex. saveToken, the refresh path and
 * clearSession each update cachedToken and retryAfterMs together with the store.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import app.bridge.DelegateWrapper
import app.download.AuthFailure
import app.download.AuthResult
import app.download.AuthSuccess
import app.download.ServerApiRepository
import app.download.refreshPrimaryToken
import app.download.execute
import app.session.TokenInfo
import app.auth.AppForegroundObserver2 as SessionEvents
import app.auth.AuthEnvironment as DeviceInfo
import app.playback.AppPreferences
import com.lordedex.app.VideoStreamingApp
import com.lordedex.app.data.model.AuthRefreshTokenRequest
import com.lordedex.app.data.model.AuthRefreshTokenResponseData
import com.lordedex.app.data.model.AuthTokenInfoData
import kotlinx.coroutines.sync.Mutex
import java.util.Locale
import kotlin.math.max

object UserAuthTokenManager {
    /**
     * A token counts as stale this long before its real expiry: one expiring in 30 seconds is
     * refreshed, while one expiring in 60 seconds is returned as is.
     */
    private const val ACCESS_TOKEN_SKEW_MS = 45_000L
    private val authRepository = ServerApiRepository()
    /**
     * Lets only one refresh run at a time, so a caller waiting behind a refresh finds the new
     * token on its re-check instead of sending its own request.
     */
    private val refreshMutex = Mutex()
    private lateinit var appContext: Context
    private lateinit var tokenStore: DelegateWrapper
    private lateinit var preferenceManager: AppPreferences

    @Volatile
    private var cachedToken: TokenInfo? = null

    /**
     * Reset to zero after a stored token, a successful refresh or a cleared session; set to the
     * current wall-clock time when a refresh keeps the old token.
     */
    @Volatile
    var retryAfterMs: Long = 0L

    @Volatile
    private var installed = false

    fun install(app: VideoStreamingApp) {
        // Double-checked: the volatile flag skips the lock once set, and the second check inside
        // synchronized stops two racing callers from building the store twice.
        if (installed) return
        synchronized(this) {
            if (installed) return
            appContext = app.applicationContext
            preferenceManager = AppPreferences(appContext)
            tokenStore = DelegateWrapper(appContext, 28)
            cachedToken = tokenStore.loadTokens()
            // Written last, so a thread that reads installed as true also sees the lateinit fields
            // assigned above.
            installed = true
        }
    }

    fun getCachedToken(): TokenInfo? {
        cachedToken?.let { return it }
        // The isInitialized guard lets this run before install without throwing; in that case it
        // returns null.
        if (::tokenStore.isInitialized) {
            val loaded = tokenStore.loadTokens()
            if (loaded != null) {
                cachedToken = loaded
                return loaded
            }
        }
        return null
    }

    fun saveToken(
        data: AuthTokenInfoData,
        appInstanceId: String,
        deviceType: String?,
        userId: String?,
        email: String?
    ) {
        // Read before the new token is built, so a null userId or email keeps the value already
        // stored.
        val current = getCachedToken()
        val tokenInfo = createTokenInfo(
            data = data,
            appInstanceId = appInstanceId,
            deviceType = deviceType,
            userId = userId ?: current?.userId,
            email = email ?: current?.email
        )
        tokenStore.saveTokens(tokenInfo)
        cachedToken = tokenInfo
        retryAfterMs = 0L
        SessionEvents.resume()
    }

    fun createTokenInfo(
        data: AuthTokenInfoData,
        appInstanceId: String,
        deviceType: String?,
        userId: String?,
        email: String?
    ): TokenInfo {
        val now = System.currentTimeMillis()
        // Lifetimes become absolute epoch milliseconds, with anything below one second raised to
        // one: expiresInSeconds 0 gives now + 1000. A blank token type becomes Bearer, and a blank
        // user id or email becomes null.
        return TokenInfo(
            accessToken = data.accessToken.trim(),
            tokenType = data.tokenType.trim().ifBlank { "Bearer" },
            accessExpiresAt = now + max(data.expiresInSeconds, 1L) * 1000L,
            refreshToken = data.refreshToken.trim(),
            refreshExpiresAt = now + max(data.refreshExpiresInSeconds, 1L) * 1000L,
            appInstanceId = appInstanceId,
            deviceType = deviceType,
            userId = userId?.trim()?.takeIf { it.isNotBlank() },
            email = email?.trim()?.takeIf { it.isNotBlank() }
        )
    }

    fun clearSession() {
        SessionEvents.stop()
        cachedToken = null
        retryAfterMs = 0L
        // Each stored key is removed, and commit writes synchronously, so the store is empty
        // before this returns.
        if (::tokenStore.isInitialized) {
            (tokenStore.delegate as SharedPreferences).edit()
                .remove("access_token")
                .remove("token_type")
                .remove("access_token_expires_at_epoch_ms")
                .remove("refresh_token")
                .remove("refresh_token_expires_at_epoch_ms")
                .remove("app_instance_id")
                .remove("device_type")
                .remove("user_id")
                .remove("email")
                .commit()
        }
        if (::preferenceManager.isInitialized) {
            preferenceManager.clearAuthState()
        }
    }

    fun getDeviceInfo(): DeviceInfo {
        check(installed) {
            "UserAuthTokenManager.install(context) harus dipanggil lebih dulu sebelum token user dipakai."
        }
        // Needs install, which is checked above, because preferenceManager is only assigned there.
        return DeviceInfo(
            appInstanceId = preferenceManager.getAppInstanceId(),
            deviceType = if (preferenceManager.isTvDevice()) "android_tv" else "android_mobile",
            displayMode = preferenceManager.getDisplayMode(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            model = Build.MODEL.orEmpty(),
            androidSdkInt = Build.VERSION.SDK_INT,
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
            locale = Locale.getDefault().toLanguageTag()
        )
    }

    /**
     * The device as the Google sign-in request describes it: the device id is the device type
     * ("android_tv" / "android_mobile"), stored with the token like the TV link does.
     */
    fun deviceIdentity(): DeviceIdentity {
        // getDeviceInfo runs the install check first, so this throws IllegalStateException when
        // called before install.
        val info = getDeviceInfo()
        // A lookup that fails leaves appVersion null instead of throwing.
        val appVersion = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull()
        // Brand and model are joined with a space, and trim drops that space when either part is
        // empty.
        return DeviceIdentity(
            appInstanceId = info.appInstanceId,
            deviceId = info.deviceType,
            deviceName = "${info.brand} ${info.model}".trim(),
            deviceModel = info.model,
            manufacturer = info.manufacturer,
            osVersion = info.androidRelease,
            appVersion = appVersion,
            platform = "android",
            locale = info.locale
        )
    }

    /** The signed-in account's stored tokens, or null when nobody is signed in. */
    fun currentAccount(): TokenInfo? = getCachedToken()

    /** A usable token, refreshed first when forceRefresh is set or the access token is stale. */
    @JvmStatic
    suspend fun fetchValidToken(forceRefresh: Boolean): TokenInfo? = runBlocking(forceRefresh)

    /** A new access token, whatever the cached one's expiry. */
    suspend fun refreshAccessToken(): TokenInfo? = runBlocking(true)

    /**
     * Suspends rather than blocking; the thread only blocks when this is reached through
     * getAccessToken.
     */
    suspend fun runBlocking(forceRefresh: Boolean): TokenInfo? {
        check(installed) {
            "UserAuthTokenManager.install(context) harus dipanggil lebih dulu sebelum token user dipakai."
        }
        val now = System.currentTimeMillis()
        val token = getCachedToken()
        // Fast path: a non-blank access token that is still valid past the skew is returned
        // without taking the lock.
        if (!forceRefresh && token != null && !token.accessToken.isBlank() && token.accessExpiresAt > now + ACCESS_TOKEN_SKEW_MS) {
            retryAfterMs = 0L
            return token
        }
        // Without a refresh token that is still valid, the session cannot be renewed, so it is
        // cleared and null is returned.
        if (token == null || token.refreshToken.isBlank() || token.refreshExpiresAt <= now) {
            retryAfterMs = 0L
            clearSession()
            return null
        }
        refreshMutex.lock()
        try {
            // Check again under the lock: another caller may have refreshed meanwhile
            val now2 = System.currentTimeMillis()
            val latest = getCachedToken()
            if (!forceRefresh && latest != null && !latest.accessToken.isBlank() && latest.accessExpiresAt > now2 + ACCESS_TOKEN_SKEW_MS) {
                retryAfterMs = 0L
                return latest
            }
            if (latest == null || latest.refreshToken.isBlank() || latest.refreshExpiresAt <= now2) {
                retryAfterMs = 0L
                clearSession()
                return null
            }
            val request = AuthRefreshTokenRequest(
                refreshToken = latest.refreshToken,
                appInstanceId = latest.appInstanceId
            )
            // The network call runs while the mutex is held, so other callers wait here until it
            // finishes.
            val refreshResult = authRepository.runWithApi(request)
            return when (refreshResult) {
                is AuthSuccess -> {
                    // A success without token_info keeps the old token and records retryAfterMs,
                    // just as a transient failure does.
                    val tokenInfo = (refreshResult as AuthSuccess<AuthRefreshTokenResponseData>).data.tokenInfo
                    if (tokenInfo == null) {
                        Log.w("UserAuthTokenManager", "Refresh token response missing token_info")
                        retryAfterMs = System.currentTimeMillis()
                        latest
                    } else {
                        // The refresh response carries no identity, so the app instance, device
                        // type, user and email are copied from the token being replaced.
                        val saved = createTokenInfo(
                            tokenInfo,
                            latest.appInstanceId,
                            latest.deviceType,
                            latest.userId,
                            latest.email
                        )
                        cachedToken = saved
                        tokenStore.saveTokens(saved)
                        retryAfterMs = 0L
                        saved
                    }
                }
                is AuthFailure -> {
                    Log.w("UserAuthTokenManager", "Refresh token failed code=${refreshResult.responseCode} message=${refreshResult.message}")
                    // These codes end the session. Any other code, such as 500, keeps the stale
                    // token and records the failure time.
                    if (refreshResult.responseCode in listOf(400, 401, 403, 404, 409, 410, 422)) {
                        retryAfterMs = 0L
                        clearSession()
                        null
                    } else {
                        retryAfterMs = System.currentTimeMillis()
                        latest
                    }
                }
            }
        } finally {
            // Released in finally, so a throwing request or an early return never leaves the mutex
            // held.
            refreshMutex.unlock()
        }
    }

    /**
     * Blocks the calling thread while a refresh may make a network call. Returns null when no
     * session can be renewed.
     */
    fun getAccessToken(): String? =
        kotlinx.coroutines.runBlocking { runBlocking(false) }?.authorizationHeader()
}

/** The access token as AuthInterceptor sends it: the raw token, without the type. */
internal fun TokenInfo.authorizationHeader(): String = accessToken

/** The token refresh call of fetchValidToken. */
internal suspend fun ServerApiRepository.runWithApi(request: AuthRefreshTokenRequest): AuthResult<AuthRefreshTokenResponseData> =
    execute { refreshPrimaryToken(this@runWithApi, request) }
