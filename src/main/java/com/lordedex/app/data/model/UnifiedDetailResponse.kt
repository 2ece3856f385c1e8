/*
 * Holds a title's detail payload, which Gson fills from snake_case JSON keys, and decides whether
 * the title is live. isLiveContent trusts the type field first and only falls back to the episode,
 * count and genre test when type does not name live content.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class UnifiedDetailResponse(
    val id: String,
    val title: String,
    val description: String,
    @JsonFieldName("cover_url")
    val coverUrl: String,
    val rating: String,
    @JsonFieldName("total_episodes")
    val totalEpisodes: Int,
    @JsonFieldName("release_date")
    val releaseDate: String,

    @JsonFieldName("type")
    val type: String? = null,

    val genres: List<String>,
    val seasons: List<UnifiedSeason>,
   @JsonFieldName("download")
 val download: Boolean? = null
) {

    fun isLiveContent(): Boolean {

        // Kotlin's equals on a nullable String gives false for null, so a missing type falls
        // through, while "LIVE" or "Live TV" match.
        if (type.equals("live tv", ignoreCase = true) || type.equals("live", ignoreCase = true)) {
            return true
        }

        // A single episode without a duration and tagged with a live genre counts as live content
        val allEpisodes = seasons.flatMap { it.episodes }
        // Both the declared total and the flattened seasons must be exactly one, so a title
        // reporting 1 episode but listing 2 is not live.
        if (totalEpisodes == 1 && allEpisodes.size == 1) {
            val singleEpisode = allEpisodes.first()
            val hasNoDuration = singleEpisode.durationSeconds == 0L
            val isLiveByGenre = genres.any { 
                it.equals("live", ignoreCase = true) || it.equals("live tv", ignoreCase = true) 
            }
            if (hasNoDuration && isLiveByGenre) {
                return true
            }
        }
        return false
    }
}
