/*
 * Describes access to content: premium and free-preview flags, streaming and download
 * requirements, free episode count, badge and lock reasons, all nullable so absent keys stay null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * badge and reason have no SerializedName, so Gson matches them by their own field names.
 */
data class ContentAccessData(
    @field:SerializedName("is_free_preview") val isFreePreview: Boolean? = null,
    @field:SerializedName("is_premium") val isPremium: Boolean? = null,
    @field:SerializedName("streaming_required") val streamingRequired: Boolean? = null,
    @field:SerializedName("download_required") val downloadRequired: Boolean? = null,
    @field:SerializedName("free_episode_count") val freeEpisodeCount: Int? = null,
    @field:SerializedName("episode_number") val episodeNumber: Int? = null,
    val badge: String? = null,
    @field:SerializedName("badge_label") val badgeLabel: String? = null,
    val reason: String? = null,
    @field:SerializedName("locked_reason") val lockedReason: String? = null
)
