package app.download

/**
 * Success case of ApiResult, carrying the response data.
 */
data class ApiSuccess<out T>(val data: T) : ApiResult<T>()
