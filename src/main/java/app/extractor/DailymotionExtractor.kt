/*
 * Adapts MegaStreamResolver to Extractor: accepted URLs are parsed into a public link, whose
 * original URL is returned with no subtitles.
 */
package app.extractor

import app.mega.MegaStreamResolver

class DailymotionExtractor : Extractor {
    override fun matchesUrl(url: String): Boolean = MegaStreamResolver.isMegaUrl(url)

    override suspend fun extractStreams(url: String): ExtractorResult? {
        // Any exception while parsing becomes a null result instead of propagating.
        val link = runCatching { MegaStreamResolver.parsePublicLink(url) }.getOrNull() ?: return null
        return ExtractorResult(
            url = link.originalUrl,
            subtitles = emptyList()
        )
    }
}
