/*
 * Runs deferred work for HistoryFragment: action 0 reapplies its column count; any other value
 * focuses the list's first child view, or the list itself when empty, then clears firstLoad.
 */
package app.history

class FocusRunnable(val directActivity: HistoryFragment, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> directActivity.applyColumnCount()
            else -> {
                val recyclerView = directActivity.binding!!.itemList
                val firstChild = recyclerView.getChildAt(0)
                if (firstChild != null) {
                    firstChild.requestFocus()
                } else {
                    directActivity.binding!!.itemList.requestFocus()
                }
                directActivity.firstLoad = false
            }
        }
    }
}
