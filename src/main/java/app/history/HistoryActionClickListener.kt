/*
 * Handles toolbar clicks on the history screen, with the constructor's action number picking the
 * behavior: 0 goes back, 1 switches edit mode, 2 selects every item, and any other value asks to
 * delete the selected videos. Each instance holds one action, so each button gets its own
 * listener. Edit mode lives in the activity's adapter; this class only switches it and asks the
 * activity to refresh the chip, header texts and selection count.
 */
package app.history

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import app.auth.DialogActionClickListener
import app.auth.DialogDismissListener
import com.lordedex.app.R
import com.lordedex.app.ui.history.HistoryActivity

class HistoryActionClickListener(private val activity: HistoryActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.onBackPressedDispatcher.onBackPressed()
            1 -> {
                with(activity) {
                    // Pressing edit while selecting leaves through the activity's exitEditMode;
                    // otherwise selection starts and the current count is shown at once.
                    if (adapter.selectionMode) {
                        exitEditMode()
                    } else {
                        adapter.changeSelectionMode(true)
                        updateEditChip()
                        binding.titleText.visibility = 0
                        binding.metaText.visibility = 0
                        updateSelectionCount(adapter.getSelectedVideos().size)
                    }
                }
            }

            2 -> activity.adapter.selectAll()
            else -> {
                with(activity) {
                    // The selection is copied into a new list now, so later changes don't alter
                    // what the confirm listener receives; with nothing selected no dialog opens.
                    val selected = adapter.getSelectedVideos()
                    if (selected.isNotEmpty()) {
                        Dialog(this).apply {
                            requestWindowFeature(1)
                            setContentView(R.layout.dialog_custom_confirm)
                            window?.setBackgroundDrawable(ColorDrawable(0))
                            // The width is 85% of the screen width, e.g. 918 pixels on a
                            // 1080-pixel-wide screen.
                            window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), -2)

                            val tvTitle = findViewById<TextView>(R.id.tvDialogTitle)
                            val tvMessage = findViewById<TextView>(R.id.tvDialogMessage)
                            val btnCancel = findViewById<TextView>(R.id.btnCancel)
                            val btnConfirm = findViewById<TextView>(R.id.btnConfirm)

                            tvTitle.text = activity.getString(R.string.history_delete_title)
                            tvMessage.text = activity.getString(R.string.history_delete_message, selected.size)
                            // Inside apply, this is the dialog, so both button listeners receive
                            // the dialog; the confirm listener also gets the activity and the
                            // captured selection.
                            btnCancel.setOnClickListener(DialogDismissListener(this, 9))
                            btnConfirm.setOnClickListener(DialogActionClickListener(activity, selected, this, 4))

                            show()
                        }
                    }
                }
            }
        }
    }
}
