package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/** A season of a title's detail with its episodes in play order. */
data class UnifiedSeason(
    @JsonFieldName("name")
    val name: String = "",
    @JsonFieldName("episodes")
    val episodes: List<UnifiedEpisode> = emptyList()
)
