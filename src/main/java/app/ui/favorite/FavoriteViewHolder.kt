package app.ui.favorite

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardItemBinding
import com.lordedex.app.data.model.Video

/**
 * One favorite card. The binding is the favorite variant of CardItemBinding: posterView is the
 * check mark and menuButton the selection overlay.
 */
class FavoriteViewHolder(val adapter: VideoAdapter, val binding: CardItemBinding) : RecyclerView.ViewHolder(binding.thumbnailBox!!) {
    /**
     * Touches only selection-dependent views, because it also serves the "payload_selection"
     * partial rebind.
     */
    fun bindSelection(video: Video) {
        val isSelected = VideoAdapter.selectionKey(video) in adapter.selectedKeys
        if (adapter.selectAllActive) {
            binding.posterView!!.visibility = if (isSelected) View.VISIBLE else View.GONE
            binding.menuButton!!.visibility = if (isSelected) View.VISIBLE else View.GONE
            binding.thumbnailBox!!.setOnClickListener(VideoClickListener(adapter, video, 0))
        } else {
            binding.posterView!!.visibility = View.GONE
            binding.menuButton!!.visibility = View.GONE
            binding.thumbnailBox!!.setOnClickListener(VideoClickListener(adapter, video, 1))
        }
    }
}
