package viewbinding

import android.view.View

/**
 * Holds the child views of one download episode row (item_download_list). The adapter fills the
 * fields right after inflating; kind is kept from the constructor.
 */
class DownloadItemBinding(@JvmField val kind: Int) {
    @JvmField var root: View? = null
    @JvmField var btnAction: View? = null
    @JvmField var btnControl: View? = null
    @JvmField var btnDelete: View? = null
    @JvmField var cbSelectEpisode: View? = null
    @JvmField var contentLayout: View? = null
    @JvmField var ivEpisodeThumbnail: View? = null
    @JvmField var progressBar: View? = null
    @JvmField var tvEpisode: View? = null
    @JvmField var tvQuality: View? = null
    @JvmField var tvStatus: View? = null
    @JvmField var tvTitle: View? = null
}
