/*
 * Bundles a Media3 track group, an index and a Format into one value.
 */
package app.player2

import androidx.media3.common.Format
import androidx.media3.common.Tracks.Group

data class VideoTrackCandidate(
        val group: Group,
        val index: Int,
        val format: Format,
)
