package app.session

/**
 * The signed-in user's tokens: the access token with its type and expiry, the refresh token with
 * its expiry, and the app instance, device type and user they belong to. Times are epoch ms.
 */
data class TokenInfo(
    val accessToken: String,
    val tokenType: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val refreshExpiresAt: Long,
    val appInstanceId: String,
    val deviceType: String?,
    val userId: String?,
    val email: String?
)
