/*
 * Routes a URL to the first extractor whose matchesUrl accepts it and runs that extractor's
 * extraction. Null URLs, unmatched URLs and thrown exceptions all become a null result, and each
 * step is logged.
 */
package app.extractor

import android.util.Log

class ExtractorManager {
    /**
     * Order matters because find returns the first match, so DailymotionExtractor is checked
     * before either SiteExtractor.
     */
    private val extractors = listOf(
        DailymotionExtractor(),
        SiteExtractor(0), // Dailymotion
        SiteExtractor(1)  // OK.ru
    )

    suspend fun extract(url: String?): ExtractorResult? {
        if (url == null) return null
        Log.d("ExtractorManager", "Mencari extractor untuk URL: $url")
        val extractor = extractors.find { it.matchesUrl(url) }
        if (extractor == null) {
            Log.d("ExtractorManager", "Tidak ada extractor yang mendukung URL ini.")
            return null
        }
        Log.d("ExtractorManager", "Extractor ditemukan: ${extractor.javaClass.simpleName}")
        return try {
            extractor.extractStreams(url)
        } catch (e: Exception) {
            Log.e("ExtractorManager", "Ekstraksi gagal di ${extractor.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    fun hasExtractorFor(url: String?): Boolean {
        return url != null && extractors.any { it.matchesUrl(url) }
    }
}
