/*
 * Holds a parsed MEGA public link: its source URL, file handle and key.
 */
package app.mega

data class MegaPublicLink(
    val originalUrl: String,
    val handle: String,
    val keyBase64Url: String
)
