/*
 * Handles one-argument callbacks from the download screen by kind and casts the argument to the
 * type that kind expects. Kinds 0 and 3 update the delete button for a position. Kind 1 opens a
 * series: it sets selectedBookId, leaves edit mode and renders again. Kind 2 asks for confirmation
 * before deleting a whole series, and any other kind asks before deleting a single DownloadItem.
 */
package app.tv.ui

import androidx.appcompat.app.AlertDialog
import com.lordedex.app.data.repository.DownloadItem

class DownloadActionCallback(val screen: DownloadFragment, val kind: Int) : (Any?) -> Any? {

    override operator fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // A mismatched argument type throws ClassCastException, so each caller must pass
                // the argument type that its kind expects.
                val position = p1 as Int
                screen.updateDeleteButton(position)
                return Unit
            }
            1 -> {
                val seriesTitle = p1 as String
                screen.selectedBookId = seriesTitle
                screen.editMode = false
                screen.renderDownloads()
                return Unit
            }
            2 -> {
                val bookId = p1 as String
                val builder = AlertDialog.Builder(screen.requireContext()).setTitle("Hapus Series")
                builder.setMessage("Apakah Anda yakin ingin menghapus SEMUA episode dalam series ini?")
                builder.setPositiveButton("Hapus Semua", ActionClickListener(1, bookId))
                builder.create()
                builder.show()
                return Unit
            }
            3 -> {
                val position = p1 as Int
                screen.updateDeleteButton(position)
                return Unit
            }
            else -> {
                val item = p1 as DownloadItem
                val builder = AlertDialog.Builder(screen.requireContext()).setTitle("Hapus Unduhan")
                builder.setMessage("Apakah Anda yakin ingin menghapus episode ini?")
                builder.setPositiveButton("Hapus", ActionClickListener(0, item))
                builder.create()
                builder.show()
                return Unit
            }
        }
    }
}
