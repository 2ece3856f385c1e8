/*
 * Holds a file's size, download mirrors, CloudRAID flag and preferred mirror index.
 */
package app.mega

data class MegaTicket(
    val size: Long,
    val mirrors: List<String>,
    val at: String?,
    val fa: String?,
    val fh: String?,
    val isCloudRaid: Boolean,
    val activeMirrorIndex: Int = 0
)
