/*
 * Dispatches download screen clicks by mode. Mode 0 pauses and mode 1 resumes the owner's selected
 * book, or every download when no book is selected. Mode 2 selects all groups, and any other mode
 * selects all episodes.
 */
package app.tv.ui

import android.view.View
import h6.DownloadManager

class ClickDispatcher2(
    val owner: DownloadFragment,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val bookId = owner.selectedBookId
                if (bookId != null) {
                    DownloadManager.pauseBook(bookId)
                } else {
                    DownloadManager.pauseAll()
                }
            }

            1 -> {
                val bookId = owner.selectedBookId
                if (bookId != null) {
                    DownloadManager.resumeBook(bookId)
                } else {
                    DownloadManager.resumeAll()
                }
            }

            2 -> owner.groupAdapter.selectAll()

            else -> owner.episodeAdapter.selectAll()
        }
    }
}
