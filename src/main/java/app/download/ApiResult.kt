package app.download

/**
 * Outcome of a backend payment/account call: ApiSuccess with the response data, or ApiFailure with
 * the server's code and message.
 */
sealed class ApiResult<out T> {
    open val message: String?
        get() = null
}
