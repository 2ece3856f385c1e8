package state

import android.content.Context
import android.content.SharedPreferences
import app.session.SessionToken

/**
 * Persists AppSessionManager's app-session token and the cached hash of the installed APK in a
 * private preferences file, so both survive a restart.
 */
class SessionStateHolder(context: Context) {
    /** Fingerprint of the APK file the stored hash was computed for. */
    data class ApkInfo(val path: String?, val lastModified: Long, val size: Long, val sha256: String?)

    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("lordedex_app_session", Context.MODE_PRIVATE)

    /** The stored token, or null when none is stored or it has no access token. */
    fun getCachedToken(): SessionToken? {
        val accessToken = prefs.getString("session_access_token", null)?.takeIf { it.isNotBlank() } ?: return null
        return SessionToken(
            accessToken = accessToken,
            tokenType = prefs.getString("session_token_type", null)?.takeIf { it.isNotBlank() } ?: "Bearer",
            expiresAt = prefs.getLong("session_expires_at_epoch_ms", 0L),
            sessionId = prefs.getString("session_id", null),
            trustLevel = prefs.getString("session_trust_level", null)
        )
    }

    /** The state VideoStreamingApp restores at start: the stored token. */
    fun read(): SessionToken? = getCachedToken()

    fun saveToken(token: SessionToken) {
        prefs.edit()
            .putString("session_access_token", token.accessToken)
            .putString("session_token_type", token.tokenType)
            .putLong("session_expires_at_epoch_ms", token.expiresAt)
            .putString("session_id", token.sessionId)
            .putString("session_trust_level", token.trustLevel)
            .apply()
    }

    /** The APK fingerprint stored by AppSessionManager.getApkInfoSafely, or null before the first hash. */
    fun getCachedApkInfo(): ApkInfo? {
        if (!prefs.contains("apk_sha256")) return null
        return ApkInfo(
            path = prefs.getString("apk_source_path", null),
            lastModified = prefs.getLong("apk_file_last_modified_epoch_ms", -1L),
            size = prefs.getLong("apk_file_size_bytes", -1L),
            sha256 = prefs.getString("apk_sha256", null)
        )
    }
}
