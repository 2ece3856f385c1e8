package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/**
 * One episode of a title's detail (api/modelles/detail). displayLabel is the server's label when
 * it sends one, else the episode number ("3").
 */
data class UnifiedEpisode(
    @JsonFieldName("id")
    val id: String,
    @JsonFieldName("number", alternate = ["episode_number"])
    val number: Int,
    @JsonFieldName("title")
    val title: String = "",
    @JsonFieldName("label")
    val label: String? = null,
    @JsonFieldName("video_url")
    val videoUrl: String? = null,
    @JsonFieldName("thumbnail_url")
    val thumbnailUrl: String? = null,
    @JsonFieldName("duration_seconds")
    val durationSeconds: Long = 0L,
    @JsonFieldName("subtitles")
    val subtitles: List<UnifiedSubtitle>? = null,
    @JsonFieldName("access", alternate = ["content_access"])
    val access: ContentAccessData? = null
) {
    val displayLabel: String
        get() = label?.takeIf { it.isNotBlank() } ?: number.toString()
}
