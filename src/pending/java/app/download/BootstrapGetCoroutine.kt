package app.download

import android.util.Log
import androidx.lifecycle.b1_2
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity
import app.player.ui.StreamPlaybackTarget
import app.player.ui.PreparedHlsPlayback
import app.player2.DrmHelper

/**
 * Lightweight GET helper for the bootstrap phase.
 * Uses exactly [pathSegments] and [queryParams] — no API headers, no auto-params.
 */
suspend fun ServerRepository.bootstrapGet(
    pathSegments: List<String>,
    queryParams: Map<String, String>,
    stage: BootstrapStage,
): BootstrapResult {
    // nanoTime is monotonic; dividing by 1_000_000 truncates, so 2_500_000 ns gives 2 ms.
    val start = System.nanoTime()
    try {
        val urlBuilder = fallbackLazy.value.f()
        for (segment in pathSegments) urlBuilder.j(segment, 0, segment.length, false, false)
        for ((key, value) in queryParams) urlBuilder.a(key, value)
        val request = b1_2(1)
        request.p = urlBuilder.b()
        request.n("GET", null)
        val builtRequest = request.h()
        val call = httpClient.a(builtRequest)
        val resp = call.g()
        // use closes the response on both branches, so the body is read inside the block.
        return resp.use { response ->
            val durationMs = (System.nanoTime() - start) / 1_000_000
            val body = response.u
            val contentType = body?.f()?.a
            // A missing body becomes an empty string, so error parsing and the preview still run.
            val bodyStr = body?.k() ?: ""

            if (!response.d()) {
                // Unsuccessful response: extract a meaningful message from JSON error bodies.
                val parsed = parseBaseResponse(bodyStr)
                val preview = xb.k_2.e1(120, stripHtml(bodyStr)).takeUnless { xb.k_2.M0(it) }
                // The message prefers the parsed JSON message, then extractErrorMessage, then
                // response.q.
                val failure = newErrorResult(
                    stage = stage,
                    kind = BootstrapErrorKind.HTTP_ERROR,
                    durationMs = durationMs,
                    responseCode = response.r,
                    rawMessage = parsed?.message?.takeUnless { xb.k_2.M0(it) }
                        ?: extractErrorMessage(bodyStr)
                        ?: response.q,
                )
                // The diagnostic gets a bodyPreview only when a preview exists; otherwise the
                // error result is returned unchanged.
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
                        httpCode = response.r,
                        contentType = contentType,
                        durationMs = durationMs,
                    ),
                )
            }
        }
    } catch (error: Exception) {
        // Runs before logging, so the cancellation check comes ahead of building any Failure.
        ensureNotCancelled(error)
        // Measured again here because the exception may occur before any response exists.
        val durationMs = (System.nanoTime() - start) / 1_000_000
        val info = error.toErrorInfo(stage, durationMs)
        Log.e("ServerRepository", "executeBootstrapGet failed code=${info.buildTag()} durationMs=${info.durationMs}", error)
        return Failure(info)
    }
}

/**
 * Starts playback of [stream], preferring the URL of a resolved [target] when there is one.
 */
suspend fun PlayerActivity.playResolvedStream(
    target: StreamPlaybackTarget?,
    stream: UnifiedStream,
    subtitles: List<Any?>,
    startPositionMs: Long,
    extra: Any?,
) {
    if (target == null) {
        stream.url
    }
    stream.headers
    val qualityLabel = stream.quality ?: "Auto"
    resolveTitle(stream)
    val prepared = PreparedHlsPlayback(qualityLabel)
    // The target URL wins when there is a target; otherwise the stream URL, or an empty string.
    val url = if (target != null) target.url else stream.url ?: ""
    val label = prepared.qualityLabel
    val autoPlay = uiController.isAutoPlayEnabled()
    val headers = stream.headers
    val title = resolveTitle(stream)
    val mimeType = target?.mimeType
    val drmConfig = DrmHelper.buildConfig(stream, viewModel.playbackPreferences())
    startPlayback(
        url, label, subtitles, startPositionMs, autoPlay, null, extra, headers,
        mimeType = mimeType, drmConfig = drmConfig, title = title,
    )
}
