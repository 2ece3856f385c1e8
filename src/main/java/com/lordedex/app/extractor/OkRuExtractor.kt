package com.lordedex.app.extractor

/**
 * OK.ru extraction is done by app.extractor.SiteExtractor(1); this holds the embed page's
 * "videos" entries as Gson reads them.
 */
object OkRuExtractor {
    data class OkRuVideo(val name: String?, val url: String?)
}
