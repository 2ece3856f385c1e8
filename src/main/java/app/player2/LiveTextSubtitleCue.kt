/*
 * A timed text subtitle cue: start and end milliseconds plus its text.
 */
package app.player2

data class LiveTextSubtitleCue(
        val startMs: Long,
        val endMs: Long,
        val text: String,
)
