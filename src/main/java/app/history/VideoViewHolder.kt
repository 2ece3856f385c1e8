/*
 * Holds one history card and redraws only its selection-dependent parts, so HistoryAdapter can
 * call bindSelection alone for selection payloads. The holder's root view is the binding's
 * thumbnailBox. It keeps no state of its own and reads the adapter's mode and selectedKeys on each
 * call.
 */
package app.history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardItemBinding
import com.lordedex.app.data.model.Video

class VideoViewHolder(val adapter: HistoryAdapter, val binding: CardItemBinding) : RecyclerView.ViewHolder(binding.thumbnailBox!!) {
    fun bindSelection(item: Video) {
        val isSelected = adapter.selectedKeys.contains(HistoryAdapter.videoKey(item))
        // source wins over kategori; each is trimmed and skipped when blank or equal to "Legacy"
        // in any case, e.g. source "legacy" with kategori " Drama " gives "Drama".
        val sourceText = item.source?.trim()?.takeIf { it.isNotEmpty() && !it.equals("Legacy", ignoreCase = true) } ?: item.kategori.trim().takeIf { it.isNotEmpty() && !it.equals("Legacy", ignoreCase = true) }
        val isSelectionMode = adapter.selectionMode

        (binding.progressView as TextView).apply {
            // Hanya tampilkan jika menyimpan teks sumber (bukan legacy/kosong)
            if (isSelectionMode || sourceText.isNullOrEmpty()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                text = sourceText
            }
        }

        // While selecting, both overlay views show only on selected cards; the click listener is
        // rebuilt on each call, with 0 in selection mode and 1 otherwise, so it always matches the
        // current mode.
        if (isSelectionMode) {
            binding.menuButton!!.visibility = if (isSelected) View.VISIBLE else View.GONE
            binding.posterView!!.visibility = if (isSelected) View.VISIBLE else View.GONE
            binding.thumbnailBox!!.setOnClickListener(TvLinkClickListener(adapter, item, 0))
        } else {
            binding.menuButton!!.visibility = View.GONE
            binding.posterView!!.visibility = View.GONE
            binding.thumbnailBox!!.setOnClickListener(TvLinkClickListener(adapter, item, 1))
        }
    }
}
