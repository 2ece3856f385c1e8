package app.player

/** A quality choice of the player, by the label it is shown and requested with ("Auto", "720p"). */
data class QualityOption(val label: String)
