/*
 * Handles clicks on the favorites screen by branching on kind, reading and changing
 * FavoriteFragment's adapter selection. The delete branch builds a confirm dialog and hands the
 * adapter's selectedVideos collection, together with that dialog, to the confirm listener.
 */
package app.ui.favorite

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import app.auth.DialogActionClickListener
import app.auth.DialogDismissListener
import com.lordedex.app.R
import com.lordedex.app.ui.main.TvMainActivity

// kind selects the action: 0 edit mode, 1 select all, 2 delete confirmation, else back to the host
class ActionClickListener(
    val owner: FavoriteFragment,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> run {
                val f = owner
                // A press while selection is already active leaves edit mode instead of entering
                // it again.
                if (f.adapter.selectAllActive) {
                    f.exitEditMode()
                } else {
                    f.adapter.setSelectAllEnabled(true)
                    f.updateEditChip()
                    f.binding!!.titleText.visibility = View.VISIBLE
                    f.binding!!.metaText.visibility = View.VISIBLE
                    // Syncs the delete button with whatever selection the adapter already holds,
                    // which may be non-empty.
                    f.updateDeleteButton(f.adapter.selectedVideos.size)
                }
            }
            1 -> run {
                val f = owner
                f.adapter.selectAll()
            }
            2 -> run {
                val f = owner
                val selected = f.adapter.selectedVideos
                // With no selection the click does nothing, so no dialog appears.
                if (selected.isEmpty()) return

                val prefs = f.preferenceManager
                // In tv mode the dialog gets a fixed width and starts with focus on confirm for
                // remote navigation; otherwise its width scales with the screen.
                val useTvLayout = prefs.displayMode == "tv"
                val context = f.requireContext()

                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_custom_confirm)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                if (useTvLayout) {
                    // Converts 420 dp to pixels, e.g. density 2.0 gives 840 px; the other branch
                    // uses 85% of the screen width, e.g. 1080 px gives 918.
                    dialog.window?.setLayout(
                        (420f * f.resources.displayMetrics.density).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                } else {
                    dialog.window?.setLayout(
                        (f.resources.displayMetrics.widthPixels * 0.85).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }

                // The non-null assertions throw if the layout lacks any of these ids.
                val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)!!
                val tvMessage = dialog.findViewById<TextView>(R.id.tvDialogMessage)!!
                val btnCancel = dialog.findViewById<TextView>(R.id.btnCancel)!!
                val btnConfirm = dialog.findViewById<TextView>(R.id.btnConfirm)!!

                tvTitle.text = f.getString(R.string.favorite_delete_title)
                tvMessage.text = f.getString(R.string.favorite_delete_message, selected.size)

                if (useTvLayout) {
                    // Makes the buttons focusable in touch mode so requestFocus can put the
                    // initial focus on confirm.
                    btnCancel.isFocusableInTouchMode = true
                    btnConfirm.isFocusableInTouchMode = true
                    btnConfirm.requestFocus()
                }

                btnCancel.setOnClickListener(DialogDismissListener(dialog, 8))
                btnConfirm.setOnClickListener(DialogActionClickListener(f, selected, dialog, 3))
                dialog.show()
            }
            else -> run {
                // Only a TvMainActivity host is sent home; any other host leaves the click with no
                // effect.
                var activity: TvMainActivity? = null
                val hostActivity = owner.activity
                if (hostActivity is TvMainActivity) {
                    activity = hostActivity
                }
                activity?.returnToHome()
            }
        }
    }
}
