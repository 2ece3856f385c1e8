/*
 * Click handler for one option in a selection dialog: it stores the chosen index in a shared int
 * holder, shows the label with a selection marker on a text view, then dismisses the dialog.
 */
package app.player.ui

import android.view.View
import android.widget.TextView
import android.app.Dialog
import kotlin.jvm.internal.Ref
import android.app.Dialog as SelectionDialog

class ChoiceClickListener(
    val indexRef: Ref.IntRef,
    val index: Int,
    val target: Any,
    val label: String,
    val dialog: SelectionDialog,
    val mode: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Mode 0 expects target to be a TextView and prefixes a fixed marker; any other mode
        // expects an object holder whose TextView may be null.
        when (mode) {
            0 -> {
                val t = target as TextView
                indexRef.element = index
                t.text = "▸ $label"
                dialog.dismiss()
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val t = target as Ref.ObjectRef<TextView>
                indexRef.element = index
                t.element?.text = PlayerTrackDialogs.withSelectionMarker(label)
                dialog.dismiss()
            }
        }
    }
}
