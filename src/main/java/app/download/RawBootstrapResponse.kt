package app.download

/**
 * Raw response wrapper for bootstrap calls that need HTTP metadata.
 */
data class RawBootstrapResponse(
    val body: String,
    val httpCode: Int,
    val contentType: String?,
    val durationMs: Long,
)
