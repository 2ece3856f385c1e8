package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * One title of a video list or search result (api/modelles/videos, api/modelles/search); toVideo
 * turns it into the app's Video.
 */
data class VideoItem(
    @SerializedName("key") val key: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("episode_info") val episodeInfo: EpisodeInfo? = null,
    @SerializedName("hot_score") val hotScore: String? = null,
    @SerializedName("episode_count") val episodeCount: Int? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("cover_is_landscape") val coverIsLandscape: Boolean? = null
)
