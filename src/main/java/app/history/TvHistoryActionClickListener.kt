/*
 * Handles the TV history buttons for a HistoryFragment, chosen by the action number: 0 toggles
 * edit mode, 1 selects all, 2 asks to delete the selected videos, and any other value returns the
 * host to home, but only when k() is a TvMainActivity. The delete dialog takes its size and
 * initial focus from the display-mode preference, so it works with a remote. The selection is
 * copied before the dialog opens, and the confirm listener receives that copy together with the
 * fragment and the dialog.
 */
package app.history

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import app.auth.DialogActionClickListener
import app.auth.DialogDismissListener
import app.ui.favorite.S
import app.ui.favorite.k
import app.ui.favorite.p
import app.ui.favorite.q
import com.lordedex.app.R
import com.lordedex.app.ui.main.TvMainActivity

class TvHistoryActionClickListener(private val directActivity: HistoryFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                with(directActivity) {
                    if (adapter.selectionMode) {
                        exitEditMode()
                    } else {
                        adapter.changeSelectionMode(true)
                        updateEditChip()
                        // binding is nullable and dereferenced with !!, so these clicks must
                        // arrive while the fragment's view exists.
                        binding!!.titleText.visibility = View.VISIBLE
                        binding!!.metaText.visibility = View.VISIBLE
                        updateSelectionCount(adapter.getSelectedVideos().size)
                    }
                }
            }
            1 -> directActivity.adapter.selectAll()
            2 -> {
                with(directActivity) {
                    val selected = adapter.getSelectedVideos()
                    if (selected.isNotEmpty()) {
                        // Only the exact string "tv" counts as TV mode.
                        val isTv = preferenceManager.getDisplayMode() == "tv"
                        Dialog(S()).apply {
                            requestWindowFeature(1)
                            setContentView(R.layout.dialog_custom_confirm)
                            window?.setBackgroundDrawable(ColorDrawable(0))
                            // In TV mode the width is a fixed 420 density-scaled pixels, e.g. 840
                            // at density 2.0; otherwise it is 85% of the screen width.
                            if (isTv) {
                                window?.setLayout((420 * p().displayMetrics.density).toInt(), -2)
                            } else {
                                window?.setLayout((p().displayMetrics.widthPixels * 0.85).toInt(), -2)
                            }
                            val tvTitle = findViewById<TextView>(R.id.tvDialogTitle)
                            val tvMessage = findViewById<TextView>(R.id.tvDialogMessage)
                            val btnCancel = findViewById<TextView>(R.id.btnCancel)
                            val btnConfirm = findViewById<TextView>(R.id.btnConfirm)
                            tvTitle.text = q(R.string.history_delete_title)
                            tvMessage.text = getString(R.string.history_delete_message, selected.size)
                            // On TV both buttons can take focus in touch mode and Confirm takes it
                            // first, so a remote's select key lands on Confirm.
                            if (isTv) {
                                btnCancel.isFocusableInTouchMode = true
                                btnConfirm.isFocusableInTouchMode = true
                                btnConfirm.requestFocus()
                            }
                            btnCancel.setOnClickListener(DialogDismissListener(this, 10))
                            btnConfirm.setOnClickListener(DialogActionClickListener(directActivity, selected, this, 5))
                            show()
                        }
                    }
                }
            }
            else -> (directActivity.k() as? TvMainActivity)?.returnToHome()
        }
    }
}
