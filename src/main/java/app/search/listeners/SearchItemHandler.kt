/*
 * Acts as one callback type whose action picks the work. Action 0 opens the player for a Video,
 * action 1 applies the source whose name matches a chip label, and any other value hides the
 * drawer. The result is Unit for playback and a Boolean for the other two.
 */
package app.search.listeners

import android.content.Intent
import app.tv.ui.HomeTvChipItem
import com.lordedex.app.data.model.Video
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.search.SearchActivity

/** Fungsi (Any?) -> Any? untuk SearchActivity; [action] menentukan aksinya. */
class SearchItemHandler(private val activity: SearchActivity, private val action: Int) : (Any?) -> Any? {
    override fun invoke(video: Any?): Any? {
        when (action) {
            0 -> {
                // Buka PlayerActivity untuk video
                val v = video as Video
                val intent = Intent(activity, PlayerActivity::class.java)
                val src = v.source
                // A video with a non-empty source other than "Legacy" is sent by id, source and
                // cover. Otherwise the player gets the direct URL; for example, a null or ""
                // source takes the else branch.
                if (!src.isNullOrEmpty() && v.source != "Legacy") {
                    intent.putExtra("extra_book_id", v.id)
                    intent.putExtra("extra_source", v.source)
                    intent.putExtra("extra_video_title", v.judul)
                    intent.putExtra("extra_video_cover", v.urlThumbnail)
                } else {
                    intent.putExtra("extra_video_url", v.urlVideo)
                    intent.putExtra("extra_video_title", v.judul)
                }
                intent.putExtra("extra_video_cover_is_landscape", v.coverIsLandscape)
                activity.startActivity(intent)
                return Unit
            }

            1 -> {
                val chip = video as HomeTvChipItem
                val summaries = activity.collectModels()
                // The match ignores case and takes the first model found, so the label "anime"
                // picks a model named "Anime". With no match, false is returned and nothing is
                // applied.
                val model = summaries.firstOrNull { it.name.equals(chip.label, ignoreCase = true) }
                var handled = false
                if (model != null) {
                    val sel = SearchSourceOption(model.id, model.name, model)
                    handled = true
                    activity.applySourceSelection(sel, true)
                }
                return handled
            }

            else -> {
                SearchActivity.setDrawerVisible(activity, false)
                return true
            }
        }
    }
}
