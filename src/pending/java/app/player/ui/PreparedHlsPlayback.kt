package app.player.ui

/**
 * qualityText is required; streamKeys defaults to null and maps Int keys to StreamKey lists.
 */
internal data class PreparedHlsPlayback(
    val qualityText: String,
    val streamKeys: Map<Int, List<StreamKey>>? = null
)
