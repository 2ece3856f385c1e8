/*
 * Video URL to play, with an optional separate audio URL.
 */
package app.player.ui

data class StreamPlaybackTarget(
    val videoUrl: String,
    val audioUrl: String?
)
