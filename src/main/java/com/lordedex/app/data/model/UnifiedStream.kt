package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/**
 * One playable stream of an episode source (api/modelles/source). format is "m3u8", "dash",
 * "mp4", "iframe"...; a DASH stream carries its video and audio urls in video and audio, an HLS
 * one its master playlist in masterUrl.
 */
data class UnifiedStream(
    @JsonFieldName("url")
    val url: String = "",
    @JsonFieldName("quality")
    val quality: String? = null,
    @JsonFieldName("format")
    val format: String? = null,
    @JsonFieldName("server")
    val server: String? = null,
    @JsonFieldName("master_url")
    val masterUrl: String? = null,
    @JsonFieldName("video")
    val video: List<String>? = null,
    @JsonFieldName("audio")
    val audio: List<String>? = null,
    @JsonFieldName("headers")
    val headers: Map<String, String>? = null,
    @JsonFieldName("drm")
    val drm: UnifiedDrmInfo? = null
)
