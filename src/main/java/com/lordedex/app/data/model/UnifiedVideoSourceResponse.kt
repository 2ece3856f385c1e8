/*
 * Holds a video-source payload that Gson reads from snake_case JSON, with sanitized() to repair
 * fields that parsing left null despite their non-null Kotlin types. sanitized() turns a null
 * episode ID into an empty string and drops null entries from streams and subtitles. When nothing
 * needed changing it returns the same instance, so callers can detect a no-op by identity.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class UnifiedVideoSourceResponse(
    @SerializedName("source_profile")
    val sourceProfile: String? = null,
    @SerializedName("upstream")
    val upstream: String? = null,
    @SerializedName("playback_profile")
    val playbackProfile: String? = null,
    @SerializedName("request_profile")
    val requestProfile: String? = null,
    @SerializedName("episode_id", alternate = ["id"])
    val episodeId: String,
    @SerializedName("content_access")
    val contentAccess: ContentAccessData? = null,
    @SerializedName("streams")
    val streams: List<UnifiedStream> = emptyList(),
    @SerializedName("subtitles")
    val subtitles: List<UnifiedSubtitle> = emptyList()
) {
    // Deserialization can leave non-null fields null; replace them with safe values.
    fun sanitized(): UnifiedVideoSourceResponse {
        // The cast to String? lets the elvis check compile against a property declared non-null.
        val safeEpisodeId = (episodeId as String?) ?: ""
        val safeStreams = sanitizeList(streams)
        val safeSubtitles = sanitizeList(subtitles)
        // Identity checks on the lists are valid because sanitizeList hands back the input list
        // itself when it has no nulls.
        if (safeEpisodeId == episodeId && safeStreams === streams && safeSubtitles === subtitles) {
            return this
        }
        return UnifiedVideoSourceResponse(
            sourceProfile = sourceProfile,
            upstream = upstream,
            playbackProfile = playbackProfile,
            requestProfile = requestProfile,
            episodeId = safeEpisodeId,
            contentAccess = contentAccess,
            streams = safeStreams,
            subtitles = safeSubtitles
        )
    }

    private fun <T> sanitizeList(list: List<T?>?): List<T> {
        @Suppress("UNCHECKED_CAST")
        return when {
            list == null -> emptyList()
            // For example, [a, null, b] becomes a new list [a, b], while a list with no nulls
            // falls through to the cast and keeps its identity.
            list.any { it == null } -> list.filterNotNull()
            else -> list as List<T>
        }
    }
}
