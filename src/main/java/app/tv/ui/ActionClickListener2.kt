/*
 * Handles clicks on the download screen's action controls, and the mode picks the behavior. Modes
 * 0 and 2 read the current selection from the owner's episode or group adapter. If anything is
 * selected, they open a confirmation dialog whose positive button hands the ids to
 * MultiSelectClickListener with kind 0 or 1. An empty selection only shows a toast. Every other
 * mode switches the owner between normal and selection controls, based on the action button's
 * current label.
 */
package app.tv.ui

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class ActionClickListener2(
    val actionButton: TextView,
    val owner: DownloadFragment,
    val leftView: TextView?,
    val rightView: TextView?,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val fragment = owner
                // The dialog's listener gets this set, not the adapter's live selection, so the
                // ids it acts on are the ones captured at click time.
                val selectedIds = fragment.episodeAdapter.selectedIds.toSet()
                if (selectedIds.isNotEmpty()) {
                    // Episode ids go with listener kind 0, while the series branch below uses kind
                    // 1.
                    val builder = AlertDialog.Builder(fragment.requireContext())
                        .setTitle("Hapus (${selectedIds.size}) Episode")
                        .setMessage("Hapus ${selectedIds.size} episode yang dipilih?")
                        .setPositiveButton(
                            "Hapus",
                            MultiSelectClickListener(
                                selectedIds,
                                fragment,
                                actionButton,
                                leftView,
                                rightView,
                                0,
                            ),
                        )
                    builder.create()
                    builder.show()
                } else {
                    Toast.makeText(fragment.requireContext(), "Pilih episode yang ingin dihapus", Toast.LENGTH_SHORT).show()
                }
            }

            2 -> {
                val fragment = owner
                val selectedBooks = fragment.groupAdapter.selectedBookIds.toSet()
                if (selectedBooks.isNotEmpty()) {
                    val builder = AlertDialog.Builder(fragment.requireContext())
                        .setTitle("Hapus (${selectedBooks.size}) Item")
                        .setMessage("Hapus ${selectedBooks.size} series yang dipilih?")
                        .setPositiveButton(
                            "Hapus",
                            MultiSelectClickListener(
                                selectedBooks,
                                fragment,
                                actionButton,
                                leftView,
                                rightView,
                                1,
                            ),
                        )
                    builder.create()
                    builder.show()
                } else {
                    Toast.makeText(fragment.requireContext(), "Pilih series yang ingin dihapus", Toast.LENGTH_SHORT).show()
                }
            }

            else -> if (actionButton.text == "Batal") {
                // The button label decides the direction: when it reads "Batal" the normal
                // controls are set up, otherwise the selection controls are shown. Mode 1 and any
                // unlisted mode land here.
                owner.setupNormalControls(actionButton, leftView!!, rightView)
            } else {
                // leftView must be non-null on both paths, and rightView must also be non-null on
                // this one, or the !! throws.
                owner.showSelectionControls(actionButton, leftView!!, rightView!!)
            }
        }
    }

    /**
     * Same as the primary constructor, with owner and actionButton swapped in the parameter list.
     */
    constructor(
        owner: DownloadFragment,
        actionButton: TextView,
        leftView: TextView?,
        rightView: TextView?,
        mode: Int,
    ) : this(actionButton, owner, leftView, rightView, mode)
}
