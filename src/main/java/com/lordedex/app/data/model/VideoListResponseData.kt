package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * One page of videos of a category; coverIsLandscape is the list-wide default for items without
 * their own flag.
 */
data class VideoListResponseData(
    @SerializedName("items") val items: List<VideoItem>? = null,
    @SerializedName("cover_is_landscape") val coverIsLandscape: Boolean? = null
)
