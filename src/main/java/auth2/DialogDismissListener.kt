package auth2

import android.app.Dialog
import android.content.DialogInterface
import app.tv.ui.HomeFragment

/**
 * Dismiss listener of the home screen's new-source review dialog (kind 1): once that dialog is
 * gone, the fragment forgets it, unless a newer dialog has already replaced it.
 */
class DialogDismissListener(
    private val target: Any,
    private val dialog: Dialog,
    private val kind: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        when (kind) {
            else -> {
                val fragment = target as HomeFragment
                if (fragment.dialog === dialog) {
                    fragment.dialog = null
                    fragment.dialogSourceIds = null
                }
            }
        }
    }
}
