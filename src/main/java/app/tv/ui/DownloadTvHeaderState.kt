/*
 * Holds the text, visibility flags, poster sources, edit-selection count and storage figures for a
 * header. The defaults describe zero items and zero storage. Since it is a data class, copy()
 * yields updated states. storageProgress is an Int kept next to the preformatted storagePercentage
 * text.
 */
package app.tv.ui

data class DownloadTvHeaderState(
    val title: String = "Koleksi Unduhan",
    val subtitle: String = "Kelola judul yang siap Anda tonton tanpa koneksi.",
    val collectionBadge: String = "0 koleksi",
    val readyBadge: String = "0 siap",
    val showStatBadges: Boolean = true,
    val showStoragePanel: Boolean = true,
    val showBackButton: Boolean = false,
    val storageInfo: String = "Tersisa 0 GB dari 0 GB",
    val storagePercentage: String = "0%",
    val storageProgress: Int = 0,
    val showPoster: Boolean = false,
    val posterUrl: String? = null,
    val localPosterPath: String? = null,
    val isEditMode: Boolean = false,
    val selectedCount: Int = 0
)
