/*
 * Works as a callback that takes Any? and returns Any, casting the argument according to kind and
 * always returning Unit; an argument of the wrong type throws ClassCastException.
 */
package app.ui.favorite

import app.ui.coroutines.CoroutineUtils
import com.lordedex.app.data.model.Video

// kind 0 handles a video click, any other kind receives the selected count
class VideoClickHandler(
    val owner: FavoriteFragment,
    val kind: Int,
) : (Any?) -> Any {
    override operator fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> run {
                val video = p1 as Video
                val f = owner
                // In selection mode a click toggles the video rather than opening the player.
                if (f.adapter.selectAllActive) {
                    f.adapter.toggleSelection(video)
                } else {
                    f.startActivity(CoroutineUtils.buildPlayerIntent(f.requireContext(), video))
                }
                return Unit
            }
            else -> {
                // The count only refreshes the delete button.
                val selectedCount = p1 as Int
                owner.updateDeleteButton(selectedCount)
                return Unit
            }
        }
    }
}
