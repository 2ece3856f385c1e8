package app.tv.ui

import app.search.listeners.ContentTypeResolver
import com.lordedex.app.data.model.StreamingModelCatalog

/**
 * Content groups of the sources; key is the normalized content_type of the backend catalog.
 */
enum class ContentType(val key: String, val label: String) {
    SHORT_DRAMA(StreamingModelCatalog.CONTENT_TYPE_SHORT_DRAMA, "Drama Pendek"),
    MOVIE_SERIES(StreamingModelCatalog.CONTENT_TYPE_MOVIE_TV, "Film & Series");

    companion object {
        /** Alias spellings are folded first, so "movie-series" gives MOVIE_SERIES; unknown gives null. */
        @JvmStatic
        fun fromKey(key: String?): ContentType? = ContentTypeResolver.fromSearchString(key)

        @JvmStatic
        fun fromValue(value: String?): ContentType? = fromKey(value)
    }
}
