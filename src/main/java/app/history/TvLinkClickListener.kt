package app.history

import android.view.View
import com.lordedex.app.data.model.Video

/**
 * Click on a history card: kind 0 toggles the video's selection, any other kind hands the video
 * to the adapter's onItemClick.
 */
class TvLinkClickListener(private val adapter: HistoryAdapter, private val video: Video, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> adapter.toggleSelection(video)
            else -> adapter.onItemClick(video)
        }
    }
}
