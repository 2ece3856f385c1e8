package app.ui.favorite

import android.view.View

// kind 0 restores focus to the list, any other kind refreshes the span count
class DeferredFragmentAction(
    val owner: FavoriteFragment,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val f = owner
                val firstChild: View? = f.binding!!.itemList.getChildAt(0)
                // With no child laid out yet, focus falls back to the list view itself.
                val target = firstChild ?: f.binding!!.itemList
                target.requestFocus()
                f.pendingInitialScroll = false
            }
            else -> owner.updateSpanCount()
        }
    }
}
