package app.auth

/**
 * Success outcome carrying the id token.
 */
data class Success(val idToken: String) : Result()
