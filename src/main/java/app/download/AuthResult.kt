package app.download

/**
 * Outcome of a backend auth call: AuthSuccess with the response data, or AuthFailure with the
 * server's code and message.
 */
sealed class AuthResult<out T> {
    open val message: String?
        get() = null
}
