package app.session

/**
 * The app-session token from the backend, sent as "<tokenType> <accessToken>". expiresAt is epoch
 * ms.
 */
data class SessionToken(
    val accessToken: String,
    val tokenType: String,
    val expiresAt: Long,
    val sessionId: String? = null,
    val trustLevel: String? = null
) {
    /** Usable at nowMs with skewMs to spare before expiry, and not blank. */
    fun isValid(nowMs: Long, skewMs: Long): Boolean = accessToken.isNotBlank() && expiresAt - skewMs > nowMs
}
