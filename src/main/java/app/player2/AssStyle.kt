package app.player2

/**
 * Fields of an ASS "Style:" line that the overlay uses; null when missing or unparsable.
 */
data class AssStyle(
        val fontSize: Float?,
        val alignment: Int?,
)
