/*
 * Extraction outcome: a playable URL, optional stream variants, subtitles and optional request
 * headers.
 */
package app.extractor

data class ExtractorResult(
    val url: String,
    val streams: List<ExtractorStream> = emptyList(),
    val subtitles: List<Any>,
    val headers: Map<String, String>? = null
)
