package app.player2

import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import java.util.UUID
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Builds DRM license requests and reads their responses for the license servers the backend names.
 */
object DrmRequests {

    /**
     * With a challenge parameter the challenge is sent base64 inside a form together with the
     * license params; without one the raw challenge bytes are posted.
     */
    fun keyRequest(
        scheme: UUID,
        challengeParam: String,
        encodedChallenge: String,
        headers: Map<String, String>,
        params: Map<String, String>,
    ): Request.Builder {
        val builder = Request.Builder()
        for ((name, value) in headers) builder.header(name, value)
        if (challengeParam.isBlank()) {
            // ClearKey challenges are JSON; others are opaque bytes.
            val type = if (scheme == C.CLEARKEY_UUID) "application/json" else "application/octet-stream"
            builder.post(Base64.decode(encodedChallenge, Base64.NO_WRAP).toRequestBody(type.toMediaType()))
        } else {
            val form = FormBody.Builder()
            for ((name, value) in params) form.add(name, value)
            form.add(challengeParam, encodedChallenge)
            builder.post(form.build())
        }
        return builder
    }

    /**
     * A JSON object carrying a base64 "license" gives its decoded bytes; anything else (a raw
     * license, or a ClearKey key set) is returned as it came.
     */
    fun extractLicense(bytes: ByteArray): ByteArray {
        val text = String(bytes, Charsets.UTF_8).trim()
        if (!text.startsWith("{")) return bytes
        val license = runCatching { JSONObject(text).optString("license") }.getOrNull()
        if (license.isNullOrBlank()) return bytes
        return runCatching { Base64.decode(license, Base64.DEFAULT) }.getOrDefault(bytes)
    }

    fun failure(
        url: String,
        cause: Throwable,
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
        bytesLoaded: Long,
    ): MediaDrmCallbackException =
        MediaDrmCallbackException(DataSpec.Builder().setUri(url).build(), uri, responseHeaders, bytesLoaded, cause)
}
