/*
 * Pairs the video URL of a download with an optional separate audio URL.
 */
package app.download

data class DownloadTarget(
    val videoUrl: String,
    val audioUrl: String?
)
