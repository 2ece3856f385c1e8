package app.extractor

/**
 * A video host handler: whether it takes a URL, and the playable stream it extracts from it.
 */
interface Extractor {
    fun matchesUrl(url: String): Boolean

    suspend fun extractStreams(url: String): ExtractorResult?
}
