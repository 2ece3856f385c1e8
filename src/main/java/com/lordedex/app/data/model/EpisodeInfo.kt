package com.lordedex.app.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import com.google.gson.annotations.SerializedName as b_2

/**
 * 剧集信息
 */
@Parcelize
data class EpisodeInfo(
    @field:b_2("id") val id: String,
    @field:b_2("name") val name: String,
    @field:b_2("cover") val cover: String?,
    @field:b_2("video_url") val videoUrl: String? = null,
    @field:b_2("duration") val duration: Long? = 0,
    @field:b_2("episode_price") val episodePrice: Int? = 0,
    @field:b_2("video_type") val videoType: String? = null,
) : Parcelable
