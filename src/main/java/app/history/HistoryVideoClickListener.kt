/*
 * Serves as a HistoryActivity callback: with action 0 the argument must be a Video, which is
 * toggled while selecting or else opened through a player intent; with any other action it must be
 * an Int count for updateSelectionCount.
 */
package app.history

import app.ui.coroutines.CoroutineUtils
import com.lordedex.app.data.model.Video
import com.lordedex.app.ui.history.HistoryActivity

class HistoryVideoClickListener(private val activity: HistoryActivity, private val action: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?): Unit {
        when (action) {
            0 -> {
                val video = arg as Video
                with(activity) {
                    if (adapter.selectionMode) {
                        adapter.toggleSelection(video)
                    } else {
                        startActivity(CoroutineUtils.buildPlayerIntent(activity, video))
                    }
                }
            }
            else -> {
                val n = arg as Int
                activity.updateSelectionCount(n)
            }
        }
        return Unit
    }
}
