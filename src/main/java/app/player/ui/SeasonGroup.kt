package app.player.ui

/** A season of the download picker: its label and its episode rows. */
data class SeasonGroup(
    val label: String,
    val episodes: List<DownloadEpisodeModel>
)
