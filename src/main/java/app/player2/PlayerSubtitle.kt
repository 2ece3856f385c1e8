/*
 * Subtitle track entry; originalUrl defaults to url when not given.
 */
package app.player2

data class PlayerSubtitle(
    val url: String,
    val label: String,
    val language: String,
    val originalUrl: String = url
)
