package app.auth

import android.view.View
import android.widget.EditText
import app.tv.ui.ContentTypeChipAdapter
import app.tv.ui.HomeHeaderAdapter
import app.tv.ui.HomeTvContentTypeItem
import app.tv.ui.VideoAdapter
import com.lordedex.app.data.model.Video
import com.lordedex.app.ui.search.SearchActivity

/**
 * Click listener shared by several screens; kind selects what target and payload are.
 * 15: a recent-search chip of SearchActivity (payload: the query) runs that query again.
 * 16: the search input shell of SearchActivity (payload: its EditText, may be null) focuses the input.
 * 7: a home TV content-type chip (target: its ContentTypeChipAdapter, payload: the item) picks that type.
 * 8: the home TV source-rail card (target: HomeHeaderAdapter) opens or closes the source drawer.
 * 10: a video card (target: app.tv.ui.VideoAdapter, payload: the Video) opens it.
 * 12: an episode cell of the player grid (target: EpisodeListAdapter, payload: the episode) plays it.
 * 5: the delete icon of a download series row (target: DownloadSeriesAdapter, payload: its bookId).
 */
class ClickActionListener(
    private val target: Any,
    private val kind: Int,
    private val payload: Any?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            15 -> {
                val activity = target as SearchActivity
                val query = payload as String
                // Submitting through the SearchView runs the same path as typing the query.
                activity.binding.searchView.setQuery(query, true)
            }
            7 -> {
                val adapter = target as ContentTypeChipAdapter
                adapter.onFocus.invoke(payload as HomeTvContentTypeItem)
            }
            8 -> {
                val adapter = target as HomeHeaderAdapter
                adapter.noticeProvider.invoke(payload)
            }
            10 -> {
                val adapter = target as VideoAdapter
                adapter.onVideoClick.invoke(payload as Video)
            }
            12 -> (target as app.player.ui.EpisodeListAdapter).listener.invoke(payload as com.lordedex.app.data.model.UnifiedEpisode)
            5 -> (target as app.tv.ui.DownloadSeriesAdapter).onSeriesDelete.invoke(payload as String)
            16 -> {
                val activity = target as SearchActivity
                val input = payload as EditText?
                activity.focusSearchInput(false)
                input?.requestFocus()
            }
        }
    }
}
