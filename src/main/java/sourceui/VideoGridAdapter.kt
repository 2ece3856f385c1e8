package sourceui

import app.backnav.TaskFunction
import app.tv.ui.HomeTvChipItem
import app.tv.ui.SourceChipAdapter
import app.tv.ui.VideoAdapter
import com.lordedex.app.data.model.Video
import com.lordedex.app.ui.search.SearchActivity

// The search screen's source and result views, under the names SearchActivity uses.

typealias ContentTypeTabListener = app.tv.ui.TabSelectionListener
typealias HideViewRunnable = app.player.ui.HideViewRunnable
typealias ScrollResetRunnable = app.tv.ui.ScrollResetAction
typealias SourceDrawerAdapter = app.tv.ui.SourceDrawerAdapter
typealias TvSourceItem = HomeTvChipItem
typealias TvSourceGridAdapter = SourceChipAdapter

/** The search result grid is a VideoAdapter. */
typealias VideoGridAdapter = VideoAdapter

/** Builds the search screen's result adapter (TaskFunction's SearchActivity branch). */
fun VideoGridAdapter(activity: SearchActivity): VideoAdapter = TaskFunction(5, activity).invoke() as VideoAdapter

fun VideoAdapter.setItems(items: List<Video>) = updateVideos(items)

/** TV source grid of the drawer; the select callback counts as handled only when it returns true. */
fun TvSourceGridAdapter(onSelect: (Any?) -> Any?, onFocus: (Any?) -> Any?): SourceChipAdapter =
    SourceChipAdapter({ onSelect(it) == true }, onFocus)

/** submit = updateItems. */
fun SourceChipAdapter.submit(selectedSource: String?, items: List<HomeTvChipItem>) = updateItems(selectedSource, items)
