/*
 * Pairs a labelled list of episodes with an optional season index.
 */
package app.player.ui

import com.lordedex.app.data.model.UnifiedEpisode

data class SeasonFilterOption(
    val label: String,
    val episodes: ArrayList<UnifiedEpisode>,
    val seasonIndex: Int?
)
