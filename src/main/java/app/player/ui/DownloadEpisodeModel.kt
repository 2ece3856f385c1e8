package app.player.ui

/**
 * One episode row in the download list.
 */
data class DownloadEpisodeModel(
    val episodeNum: Int,
    val title: String,
    val episodeId: String? = null,
    val downloadLabel: String,
    val seasonIndex: Int? = null,
    var isSelected: Boolean = false
)
