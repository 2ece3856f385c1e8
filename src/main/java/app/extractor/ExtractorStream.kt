/*
 * Pairs a single stream URL with its quality label string.
 */
package app.extractor

data class ExtractorStream(val url: String, val quality: String)
