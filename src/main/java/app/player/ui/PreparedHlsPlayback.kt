/*
 * Quality label text, optionally with stream keys grouped by integer.
 */
package app.player.ui

import androidx.media3.common.StreamKey

data class PreparedHlsPlayback(
    val qualityText: String,
    val streamKeys: Map<Int, List<StreamKey>>? = null
)
