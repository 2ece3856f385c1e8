/*
 * Payload with optional HLS quality, headers, audio URL and DRM settings.
 */
package app.player.ui

import app.player2.PlayerDrmConfig

data class PreloadedPlaybackTag(
    val payload: Any,
    val hlsQuality: Int?,
    val headers: Map<String, String>?,
    val audioUrl: String?,
    val drmConfig: PlayerDrmConfig?
)
