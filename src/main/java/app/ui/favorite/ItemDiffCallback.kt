/*
 * Compares an adapter's current list with a new list for DiffUtil, for four adapters picked by
 * type: 0 VideoAdapter, 1 HistoryAdapter, 2 DownloadSeriesAdapter, and any other value
 * DownloadListAdapter. The old list is read live from the adapter's items, so the diff must be
 * computed before the adapter's items are replaced with newList. getOldListSize, areItemsTheSame
 * and areContentsTheSame cast the adapter and the elements by type, so a type that doesn't match
 * the adapter fails with ClassCastException. Rows whose only change is selection get the
 * "payload_selection" payload, which VideoAdapter answers with a selection-only rebind.
 */
package app.ui.favorite

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.history.HistoryAdapter
import app.tv.ui.DownloadListAdapter
import app.tv.ui.DownloadSeriesAdapter
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.repository.DownloadItem

// ─────────────────────────────────────────────
// ItemDiffCallback — diff logic untuk semua adapter
//
// type mapping:
//   0 = VideoAdapter
//   1 = HistoryAdapter
//   2 = DownloadSeriesAdapter
//   3 = DownloadListAdapter
// ─────────────────────────────────────────────
class ItemDiffCallback(
    val adapter: RecyclerView.Adapter<*>, // dicast sesuai type: Favorite, History, & Download
    val newList: List<*>,
    val type: Int
) : DiffUtil.Callback() {

    /** HistoryFragment's form: the history diff (type 1). */
    constructor(adapter: HistoryAdapter, newList: List<Video>) : this(adapter, newList, 1)

    /**
     * Counts newList as given; its elements are cast only when they are compared.
     */
    override fun getNewListSize(): Int = newList.size

    /**
     * Reads the size of the adapter's items, which still hold the list from before the update. Any
     * type other than 0, 1 or 2 is read as a DownloadListAdapter.
     */
    override fun getOldListSize(): Int = when (type) {
        0 -> (adapter as VideoAdapter).items.size
        1 -> (adapter as HistoryAdapter).items.size
        2 -> (adapter as DownloadSeriesAdapter).items.size
        else -> (adapter as DownloadListAdapter).items.size
    }

    /**
     * DiffUtil calls this only for pairs that areItemsTheSame matched. Each branch compares the
     * fields its row shows, together with whether the row's key is in the adapter's selection.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when (type) {
            0 -> {
                val a = adapter as VideoAdapter
                val selectedKeys = a.selectedKeys
                val old = a.items[oldItemPosition]
                val new = newList[newItemPosition] as Video

                old.judul == new.judul &&
                        old.urlThumbnail == new.urlThumbnail &&
                        (old.episodeCount == new.episodeCount) &&
                        (old.seriesStatus == new.seriesStatus) &&
                        old.coverIsLandscape == new.coverIsLandscape &&
                        selectedKeys.contains(VideoAdapter.selectionKey(old)) == selectedKeys.contains(VideoAdapter.selectionKey(new))
            }
            1 -> {
                val a = adapter as HistoryAdapter
                val selectedKeys = a.selectedKeys
                val old = a.items[oldItemPosition]
                val new = newList[newItemPosition] as Video

                old.judul == new.judul &&
                        old.urlThumbnail == new.urlThumbnail &&
                        old.playCount == new.playCount &&
                        old.lastEpisode == new.lastEpisode &&
                        old.lastPosition == new.lastPosition &&
                        old.source == new.source &&
                        old.kategori == new.kategori &&
                        old.coverIsLandscape == new.coverIsLandscape &&
                        selectedKeys.contains(HistoryAdapter.videoKey(old)) == selectedKeys.contains(HistoryAdapter.videoKey(new))
            }
            2 -> {
                val a = adapter as DownloadSeriesAdapter
                val selected = a.selectedBookIds
                // Series rows are pairs: a key in first and a list of DownloadItem in second. A
                // row counts as changed when any of these differs: the download count, the number
                // with status exactly "Selesai", the number whose status contains "Gagal", or the
                // key's selection. Example: 3 downloads with 1 "Selesai" before and 2 after is a
                // change, even though the size stayed 3.
                val old = a.items[oldItemPosition] as Pair<*, *>
                val new = newList[newItemPosition] as Pair<*, *>
                val oldDownloads = old.second as List<*>
                val newDownloads = new.second as List<*>

                oldDownloads.size == newDownloads.size &&
                        oldDownloads.count { (it as DownloadItem).status == "Selesai" } == newDownloads.count { (it as DownloadItem).status == "Selesai" } &&
                        oldDownloads.count { (it as DownloadItem).status.contains("Gagal") } == newDownloads.count { (it as DownloadItem).status.contains("Gagal") } &&
                        selected.contains(old.first) == selected.contains(new.first)
            }
            else -> {
                val a = adapter as DownloadListAdapter
                val selected = a.selectedIds
                // Single downloads compare status, progress and title, and look up selection by
                // id.
                val old = a.items[oldItemPosition] as DownloadItem
                val new = newList[newItemPosition] as DownloadItem

                old.status == new.status &&
                        old.progress == new.progress &&
                        old.title == new.title &&
                        selected.contains(old.id) == selected.contains(new.id)
            }
        }
    }

    /**
     * Decides identity. Favorite and history rows match on both id and kategori, the same two
     * fields VideoAdapter.selectionKey joins, so id "12" in kategori "a" and id "12" in kategori
     * "b" are separate rows. Series rows match on the pair's first value, and download rows match
     * on id.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when (type) {
            0 -> {
                val a = adapter as VideoAdapter
                // Item dianggap sama jika ID dan Kategori-nya sama.
                a.items[oldItemPosition].id == (newList[newItemPosition] as Video).id &&
                        a.items[oldItemPosition].kategori == (newList[newItemPosition] as Video).kategori
            }
            1 -> {
                val a = adapter as HistoryAdapter
                a.items[oldItemPosition].id == (newList[newItemPosition] as Video).id &&
                        a.items[oldItemPosition].kategori == (newList[newItemPosition] as Video).kategori
            }
            2 -> {
                val a = adapter as DownloadSeriesAdapter
                (a.items[oldItemPosition] as Pair<*, *>).first == (newList[newItemPosition] as Pair<*, *>).first
            }
            else -> {
                val a = adapter as DownloadListAdapter
                (a.items[oldItemPosition] as DownloadItem).id == (newList[newItemPosition] as DownloadItem).id
            }
        }
    }

    /**
     * DiffUtil asks for a payload only after areContentsTheSame returned false. If every shown
     * field is still equal here, the only difference left is selection, and "payload_selection"
     * lets the holder rebind just that; any field difference returns null, which means a full
     * rebind.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return when (type) {
            0 -> {
                val a = adapter as VideoAdapter
                val old = a.items[oldItemPosition]
                val newItem = newList[newItemPosition] as Video
                val isMetadataEqual = old.judul == newItem.judul &&
                        old.urlThumbnail == newItem.urlThumbnail &&
                        old.episodeCount == newItem.episodeCount &&
                        old.seriesStatus == newItem.seriesStatus &&
                        old.coverIsLandscape == newItem.coverIsLandscape

                if (isMetadataEqual) {
                    "payload_selection"
                } else {
                    null
                }
            }
            1 -> {
                val a = adapter as HistoryAdapter
                val old = a.items[oldItemPosition]
                val newItem = newList[newItemPosition] as Video
                val isMetadataEqual = old.judul == newItem.judul &&
                        old.urlThumbnail == newItem.urlThumbnail &&
                        old.playCount == newItem.playCount &&
                        old.lastEpisode == newItem.lastEpisode &&
                        old.lastPosition == newItem.lastPosition &&
                        old.source == newItem.source &&
                        old.kategori == newItem.kategori &&
                        old.coverIsLandscape == newItem.coverIsLandscape

                if (isMetadataEqual) {
                    "payload_selection"
                } else {
                    null
                }
            }
            // Download rows always get a full rebind. Type 2, and any value other than 0, 1 and 3,
            // falls through to DiffUtil.Callback's default.
            3 -> null
            else -> super.getChangePayload(oldItemPosition, newItemPosition)
        }
    }
}
