package app.player2

import s1.s1_2
import s1.s_2

/**
 * Data class, so equality compares group, index and format together.
 */
data class VideoTrackCandidate(
        val group: s1_2,
        val index: Int,
        val format: s_2,
)
