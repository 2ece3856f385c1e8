/*
 * A HistoryFragment callback: action 0 takes a Video and toggles it while selecting or starts the
 * player intent otherwise; other actions take an Int selected count for updateSelectionCount, and
 * a mismatched argument throws ClassCastException.
 */
package app.history

import app.ui.coroutines.CoroutineUtils
import app.ui.favorite.S
import com.lordedex.app.data.model.Video

class TvVideoClickHandler(private val directActivity: HistoryFragment, private val action: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?): Unit {
        when (action) {
            0 -> {
                val video = arg as Video
                val adapter = directActivity.adapter
                if (adapter.selectionMode) {
                    adapter.toggleSelection(video)
                } else {
                    directActivity.startActivity(CoroutineUtils.buildPlayerIntent(directActivity.S(), video))
                }
            }
            else -> {
                val n = arg as Int
                directActivity.updateSelectionCount(n)
            }
        }
        return Unit
    }
}
