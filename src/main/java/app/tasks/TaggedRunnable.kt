package app.tasks

import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.DownloadHeaderHolder

/**
 * Focus follow-up posted by TaggedFocusChangeListener. Only kind 6 is used: the TV download summary
 * row took focus, so its list scrolls back to the top to show the whole row (the TV layout manager
 * does not scroll to focused children itself).
 */
class TaggedRunnable(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        val holder = target as DownloadHeaderHolder
        (holder.itemView.parent as? RecyclerView)?.smoothScrollToPosition(0)
    }
}
