package app.download

/**
 * Success case of AuthResult, carrying the response data (also read as value).
 */
data class AuthSuccess<out T>(val data: T) : AuthResult<T>() {
    val value: T
        get() = data
}
