/*
 * Holds the model list plus per-content-type search-all flags, and answers whether search-all is
 * on for a type. Incoming type names pass through normalizeSearchContentType, so aliases like
 * "movies" or "live-tv" reach the same map key.
 */
package com.lordedex.app.data.model

data class StreamingModelCatalog(
    val models: List<StreamingModel>,
    val searchAllByContentType: Map<String, Boolean> = emptyMap()
) {
    companion object {
        const val CONTENT_TYPE_MOVIE_TV = "movie_tv"
        const val CONTENT_TYPE_SHORT_DRAMA = "short_drama"
        const val CONTENT_TYPE_LIVE_TV = "live_tv"

        /**
         * Unknown values come back trimmed and lowercased, and null gives an empty string.
         */
        fun normalizeSearchContentType(raw: String?): String {
            return when (raw?.trim()?.lowercase().orEmpty()) {
                "movie-tv", "movie_tv", "movie", "movies", "movie_series", "movie-series" -> CONTENT_TYPE_MOVIE_TV
                "short_drama", "shortdrama", "short-drama", "drama_short", "dramashort" -> CONTENT_TYPE_SHORT_DRAMA
                "live_tv", "live-tv", "live", "tv_live", "livetv" -> CONTENT_TYPE_LIVE_TV
                else -> raw?.trim()?.lowercase().orEmpty()
            }
        }
    }
    /**
     * True if any content type has the flag set; an empty map gives false.
     */
    val searchAllEnabled: Boolean
        get() = searchAllByContentType.values.any { it }

    fun isSearchAllEnabledFor(contentType: String?): Boolean {
        val normalized = normalizeSearchContentType(contentType)
        // A null or blank type falls back to the any-type flag; for example, null with
        // {movie_tv=true} returns true.
        return if (normalized.isBlank()) {
            searchAllEnabled
        } else {
            searchAllByContentType[normalized] == true
        }
    }
}
