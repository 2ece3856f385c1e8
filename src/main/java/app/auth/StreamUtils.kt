/*
 * Classifies `UnifiedStream` urls for playback. `getStreamUrl` normalises the direct url, and
 * `getExtractableUrl` picks the master url for HLS streams. `canExtract` and `isDirectPlayable`
 * then test that url against the `ExtractorManager` and against HLS, DASH and video-file patterns.
 * Pattern matching runs on a percent-decoded, lowercased copy of the url.
 */
package app.auth

import android.net.Uri
import app.extractor.ExtractorManager
import com.lordedex.app.data.model.UnifiedStream
import java.util.Locale

internal fun getStreamUrl(stream: UnifiedStream): String? {
    // `runCatching` turns a throwing url getter into null, and blank urls also become null, so
    // callers get either a trimmed non-empty url or null.
    val url = runCatching { stream.url }.getOrNull().takeIf { !it.isNullOrBlank() }
        ?.let { it.trim() }
    return url?.takeIf { it.isNotBlank() }
}

private fun isHlsUrl(url: String?): Boolean {
    if (url == null || url.isBlank()) return false

    val decoded = url.trim().let { Uri.decode(it) }.lowercase(Locale.ROOT)
    val lastPath = runCatching { Uri.parse(url).lastPathSegment }.getOrNull()
        ?.lowercase(Locale.ROOT)
        .orEmpty()

    return decoded.contains(".m3u8") ||
        lastPath == "m3u8" ||
        decoded.contains("/playlist/m3u8") ||
        decoded.contains("/m3u8?") ||
        decoded.endsWith("/m3u8") ||
        decoded.contains("format=m3u8") ||
        decoded.contains("application/vnd.apple.mpegurl")
}

private fun isHlsStream(stream: UnifiedStream): Boolean {
    val directUrl = getStreamUrl(stream)
    // Without a non-blank `masterUrl` a stream never counts as HLS here, even when its format is
    // m3u8.
    return stream.masterUrl?.trim()?.takeIf { it.isNotBlank() }?.let { masterUrl ->
        stream.format.equals("m3u8", ignoreCase = true) || isHlsUrl(masterUrl) || isHlsUrl(directUrl)
    } ?: false
}

fun UnifiedStream.canExtract(extractorManager: ExtractorManager): Boolean {
    val url = getExtractableUrl(this).orEmpty()
    return url.isNotBlank() && extractorManager.hasExtractorFor(url)
}

private fun getExtractableUrl(stream: UnifiedStream): String? {
    val directUrl = getStreamUrl(stream)
    val masterUrl = stream.masterUrl?.trim()?.takeIf { it.isNotBlank() }

    // HLS streams not marked dash play from their master playlist; all others use the direct url,
    // which may be null.
    if (!stream.format.equals("dash", ignoreCase = true) && isHlsStream(stream) && masterUrl != null) {
        return masterUrl
    }

    return directUrl
}

val VIDEO_EXTENSIONS = listOf(".mp4", ".m4v", ".mkv", ".webm", ".mov", ".avi", ".ts", ".m2ts", ".flv")

fun UnifiedStream.isDirectPlayable(extractorManager: ExtractorManager): Boolean {
    // Checks run in this order: extractor support, dash format or HLS stream, HLS url, DASH
    // manifest patterns, then video-file patterns.
    if (canExtract(extractorManager)) return true
    val url = getExtractableUrl(this)

    if (format.equals("dash", ignoreCase = true) || isHlsStream(this)) {
        return true
    }

    if (isHlsUrl(url)) {
        return true
    }

    // Check whether the url points to a DASH manifest
    if (url != null && !url.isBlank()) {
        val decodedUrl = url.trim().let { Uri.decode(it) }.lowercase(Locale.ROOT)
        if (decodedUrl.contains(".mpd") || 
            runCatching { Uri.parse(url).lastPathSegment }.getOrNull()?.lowercase(Locale.ROOT) == "mpd" ||
            decodedUrl.endsWith("/mpd") || 
            decodedUrl.contains("/index.mpd") ||
            decodedUrl.contains("format=mpd") ||
            decodedUrl.contains("application/dash+xml")) return true
    }

    // Past this point only non-blank urls remain; a blank or missing url is not playable.
    if (url.isNullOrBlank()) return false

    val cleanUrl = url.trim()
    val decoded = Uri.decode(cleanUrl)
    val lowercaseUrl = decoded.lowercase(Locale.ROOT)

    val cleanPath = runCatching { Uri.parse(cleanUrl).path }.getOrNull()?.lowercase(Locale.ROOT).orEmpty()
    val lastSegment = runCatching { Uri.parse(cleanUrl).lastPathSegment }.getOrNull()?.lowercase(Locale.ROOT).orEmpty()

    // An extension may appear anywhere in the url, end the path, or stand alone as the last
    // segment. For example, ".../clip.MP4?x=1" matches ".mp4", and ".../file/mp4" matches through
    // its last segment "mp4".
    if (VIDEO_EXTENSIONS.any { ext ->
        lowercaseUrl.contains(ext) || cleanPath.endsWith(ext) || lastSegment == ext.removePrefix(".")
    } || lowercaseUrl.contains("video/mp4") ||
           lowercaseUrl.contains("video/webm") ||
           lowercaseUrl.contains("video/x-matroska") ||
           lowercaseUrl.contains("application/octet-stream")) return true

    // Any other non-blank url counts as playable unless the stream is an iframe embed
    return !format.equals("iframe", ignoreCase = true)
}
