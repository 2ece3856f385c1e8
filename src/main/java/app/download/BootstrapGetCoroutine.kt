/*
 * Sends a bare GET for the bootstrap phase and wraps every outcome as a BootstrapResult. The URL
 * is the fallbackLazy base plus the given segments and parameters, and httpClient runs it. A 2xx
 * response becomes Success holding a RawBootstrapResponse. Any other status becomes an HTTP_ERROR
 * Failure. Exceptions go through ensureNotCancelled, then toErrorInfo, and are logged as a
 * Failure.
 */
package app.download

import android.util.Log
import okhttp3.Request

/**
 * Lightweight GET helper for the bootstrap phase.
 * Uses exactly [pathSegments] and [queryParams] — no API headers, no auto-params.
 */
suspend fun ServerRepository.bootstrapGet(
    pathSegments: List<String>,
    queryParams: Map<String, String>,
    stage: BootstrapStage,
): BootstrapResult {
    // The timer starts before the URL is built, so durationMs also covers building the request and
    // reading the body; 250_000_000 ns becomes 250 ms.
    val start = System.nanoTime()
    try {
        val urlBuilder = fallbackLazy.value.newBuilder()
        // addPathSegment encodes each segment, so a "/" inside one stays in that segment.
        for (segment in pathSegments) urlBuilder.addPathSegment(segment)
        for ((key, value) in queryParams) urlBuilder.addQueryParameter(key, value)
        val request = Request.Builder()
        request.url(urlBuilder.build())
        request.method("GET", null)
        val builtRequest = request.build()
        val call = httpClient.newCall(builtRequest)
        // execute blocks the calling thread until the response headers arrive.
        val resp = call.execute()
        // use closes the response on both branches.
        return resp.use { response ->
            val durationMs = (System.nanoTime() - start) / 1_000_000
            val body = response.body
            val contentType = body?.contentType()?.toString()
            // The body can be read only once; a null body becomes "".
            val bodyStr = body?.string() ?: ""

            if (!response.isSuccessful) {
                // Unsuccessful response: extract a meaningful message from JSON error bodies.
                val parsed = parseBaseErrorResponse(bodyStr)
                // Cut to 120 characters after stripping HTML; a blank result gives null, so no
                // empty preview is attached.
                val preview = stripHtml(bodyStr).take(120).takeUnless { it.isBlank() }
                // The message is the parsed JSON message if not blank, otherwise
                // extractErrorMessage, otherwise the HTTP status text.
                val failure = newErrorResult(
                    stage = stage,
                    kind = BootstrapErrorKind.HTTP_ERROR,
                    durationMs = durationMs,
                    responseCode = response.code,
                    message = parsed?.message?.takeUnless { it.isBlank() }
                        ?: extractErrorMessage(bodyStr)
                        ?: response.message,
                )
                if (preview != null) {
                    Failure(failure.diagnostic.copy(bodyPreview = preview))
                } else {
                    failure
                }
            } else {
                Success(
                    durationMs = durationMs,
                    value = RawBootstrapResponse(
                        body = bodyStr,
                        httpCode = response.code,
                        contentType = contentType,
                        durationMs = durationMs,
                    ),
                )
            }
        }
    } catch (error: Exception) {
        // ensureNotCancelled sees the exception before it is mapped or logged.
        ensureNotCancelled(error)
        val durationMs = (System.nanoTime() - start) / 1_000_000
        val info = toErrorInfo(stage, error, durationMs)
        Log.e("ServerRepository", "executeBootstrapGet failed code=${info.buildTag()} durationMs=${info.durationMs}", error)
        return Failure(info)
    }
}
