/*
 * Holds one subtitle colour choice: a label and its colour value.
 */
package app.player.ui

data class SubtitleColorOption(
    val label: String,
    val color: Int,
)
