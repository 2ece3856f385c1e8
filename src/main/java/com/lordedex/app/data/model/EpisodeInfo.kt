package com.lordedex.app.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import com.google.gson.annotations.SerializedName

/**
 * 剧集信息
 */
@Parcelize
data class EpisodeInfo(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("name") val name: String,
    @field:SerializedName("cover") val cover: String?,
    @field:SerializedName("video_url") val videoUrl: String? = null,
    @field:SerializedName("duration") val duration: Long? = 0,
    @field:SerializedName("episode_price") val episodePrice: Int? = 0,
    @field:SerializedName("video_type") val videoType: String? = null,
) : Parcelable
