/*
 * Carries out download-screen actions picked by the code given at construction.
 * screen.selectedBookId decides the level: null means the series list in groupAdapter, and
 * non-null means one series' episodes in episodeAdapter. Actions 1 to 5 choose their target from
 * that. Deleting only opens a confirmation dialog, and the removal runs in the listener on its
 * positive button.
 */
package app.tv.ui

import androidx.appcompat.app.AlertDialog
import android.widget.Toast
import h6.DownloadManager

class DownloadMenuAction(val screen: DownloadFragment, val action: Int) : Function0<Unit> {

    override operator fun invoke() {
        when (action) {
            0 -> {
                // Clears the selection, returns to the series level and resets
                // lastScrolledPosition to -1, then renders again.
                screen.cancelSelection()
                screen.selectedBookId = null
                screen.lastScrolledPosition = -1
                screen.renderDownloads()
                return
            }
            1 -> {
                // Resume and pause act on the open series only, or on every download when no
                // series is open.
                val bookId = screen.selectedBookId
                if (bookId != null) {
                    DownloadManager.resumeBook(bookId)
                    return
                } else {
                    DownloadManager.resumeAll()
                    return
                }
            }
            2 -> {
                val bookId = screen.selectedBookId
                if (bookId != null) {
                    DownloadManager.pauseBook(bookId)
                    return
                } else {
                    DownloadManager.pauseAll()
                    return
                }
            }
            3 -> {
                // Toggles edit mode. If it is already on, only cancelSelection runs. If it is off,
                // selection mode is enabled on the adapter for the current level and the list is
                // refreshed.
                if (screen.editMode) {
                    screen.cancelSelection()
                } else {
                    screen.editMode = true
                    if (screen.selectedBookId == null) {
                        screen.groupAdapter.setSelectionMode(true)
                    } else {
                        screen.episodeAdapter.setSelectionMode(true)
                    }
                    DownloadFragment.refreshDownloads(screen)
                    return
                }
            }
            4 -> {
                if (screen.selectedBookId == null) {
                    screen.groupAdapter.selectAll()
                } else {
                    screen.episodeAdapter.selectAll()
                }
                DownloadFragment.refreshDownloads(screen)
                return
            }
            5 -> {
                if (screen.selectedBookId == null) {
                    // toSet copies the selection, so the count in the dialog and the IDs given to
                    // the listener stay fixed while the dialog is open.
                    val selected = screen.groupAdapter.selectedBookIds.toSet()
                    // An empty selection shows a toast instead of a dialog. For example, three
                    // chosen series give the title "Hapus (3) Item" and listener kind 0, while
                    // episodes use kind 1.
                    if (selected.isEmpty()) {
                        Toast.makeText(screen.requireContext(), "Pilih series yang ingin dihapus", Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        val builder = AlertDialog.Builder(screen.requireContext()).setTitle("Hapus (" + selected.size + ") Item")
                        builder.setMessage("Hapus " + selected.size + " series yang dipilih?")
                        builder.setPositiveButton("Hapus", MultiChoiceClickListener(selected, screen, 0))
                        builder.create()
                        builder.show()
                        return
                    }
                } else {
                    val selected = screen.episodeAdapter.selectedIds.toSet()
                    if (selected.isEmpty()) {
                        Toast.makeText(screen.requireContext(), "Pilih episode yang ingin dihapus", Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        val builder = AlertDialog.Builder(screen.requireContext()).setTitle("Hapus (" + selected.size + ") Episode")
                        builder.setMessage("Hapus " + selected.size + " episode yang dipilih?")
                        builder.setPositiveButton("Hapus", MultiChoiceClickListener(selected, screen, 1))
                        builder.create()
                        builder.show()
                        return
                    }
                }
            }
            else -> {
                // Any code below 0 or above 5 ends up here.
                screen.scrollToLastPosition()
                return
            }
        }
    }
}
