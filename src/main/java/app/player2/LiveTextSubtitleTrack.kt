/*
 * A subtitle track identified by trackId and MIME type, holding its text cues.
 */
package app.player2

data class LiveTextSubtitleTrack(
        val trackId: String,
        val mimeType: String,
        val cues: List<LiveTextSubtitleCue>,
)
