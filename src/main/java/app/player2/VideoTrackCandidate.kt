package app.player2

import androidx.media3.common.Format as s_2
import androidx.media3.common.Tracks.Group as s1_2

/**
 * Data class, so equality compares group, index and format together.
 */
data class VideoTrackCandidate(
        val group: s1_2,
        val index: Int,
        val format: s_2,
)
