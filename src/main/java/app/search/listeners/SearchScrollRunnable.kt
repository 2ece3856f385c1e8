/*
 * Runs after a drawer card is opened or closed. Action 0 slides the card in from its own width
 * and, in TV mode, scrolls the history list to the current chip's source. Any other action hides
 * the card and posts a search reset. Both paths check drawerOpen first, so a post that no longer
 * matches the drawer state does nothing.
 */
package app.search.listeners

import android.view.View
import app.tv.ui.FocusRequestRunnable
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.card.MaterialCardView

/** Runnable untuk animasi masuk/keluar kartu drawer di SearchActivity. */
class SearchScrollRunnable(
    private val activity: SearchActivity,
    private val card: MaterialCardView,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                if (activity.drawerOpen) {
                    val width = card.width.toFloat()
                    // Before measurement the width can be 0, so an offset of at least 1 px is
                    // used.
                    card.translationX = if (width < 1f) 1f else width
                    card.animate()
                        .translationX(0f)
                        .setDuration(190L)
                        .start()
                    if (activity.isTvMode()) {
                        activity.binding.historyList.let { list ->
                            val grid = activity.gridState
                            if (grid != null) {
                                val chipId = activity.currentChipId()
                                val model = activity.chipModelById[chipId]
                                var targetIndex = grid.indexOfSource(model?.name)
                                // A source that is not found gives a negative index, which falls
                                // back to the first row.
                                if (targetIndex < 0) targetIndex = 0
                                if (targetIndex >= 0) {
                                    list.scrollToPosition(targetIndex)
                                    list.post(FocusRequestRunnable(list, targetIndex, 5))
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                if (!activity.drawerOpen) {
                    card.visibility = View.GONE
                    activity.binding.scrollChips.post(SearchRunnable(activity, 15))
                }
            }
        }
    }
}
