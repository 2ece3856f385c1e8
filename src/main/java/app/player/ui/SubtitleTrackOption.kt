package app.player.ui

import androidx.media3.common.TrackGroup

/**
 * One selectable subtitle entry, either an embedded track of [group] or a side-loaded one.
 */
data class SubtitleTrackOption(
    val displayLabel: String,
    val persistedLabel: String,
    val group: TrackGroup?,
    val trackIndex: Int,
    val isSideLoaded: Boolean,
    val sideLoadedIndex: Int?,
    val trackId: String?,
)
