/*
 * Opens the picker dialogs behind the player's option buttons. The mode chosen at construction
 * picks a bottom-sheet grid of choices or a TV option dialog. The options, the selected index and
 * the pick target arrive as loosely typed values that each mode casts to what it expects: refs for
 * modes 0 and 1, and a list plus a TextView for the server grid. In the grids, each choice gets a
 * ChoiceClickListener that receives the shared index, the choice's position and text, and the
 * dialog.
 */
package app.player.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView

import com.lordedex.app.R
import com.google.android.material.bottomsheet.BottomSheetDialog

import app.auth.CallbackAdapter

import java.io.Serializable
import java.util.ArrayList

import kotlin.jvm.internal.Ref

class PlayerOptionClickListener(
    private val controller: PlayerTrackDialogs,
    private val options: Serializable,
    private val dismissOnPick: Boolean,
    private val selectedIndex: Ref.IntRef,
    private val pendingCallback: Any,
    private val mode: Int
) : View.OnClickListener {

    /**
     * This constructor always selects mode 1, the TV list dialog.
     */
    constructor(
        options: Ref.ObjectRef<*>,
        selectedIndex: Ref.IntRef,
        pendingCallback: Ref.ObjectRef<*>,
        controller: PlayerTrackDialogs,
        dismissOnPick: Boolean
    ) : this(controller, options, dismissOnPick, selectedIndex, pendingCallback, 1)

    // 0: quality grid dialog, 1: quality list dialog, else: server grid dialog
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Mode 0 expects options to be a ref holding an iterable of strings, and
                // pendingCallback to be a ref that is passed on to each choice.
                val backReleaseInterval = options as Ref.ObjectRef<*>
                val followMessages = pendingCallback as Ref.ObjectRef<*>
                val dialog = BottomSheetDialog(controller.activity)
                val inflate = controller.activity.layoutInflater.inflate(R.layout.dialog_subtitle_selection, null)
                dialog.setContentView(inflate)
                (inflate.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
                // State 3 is BottomSheetBehavior.STATE_EXPANDED, so the sheet opens at full
                // height.
                dialog.behavior.state = 3
                inflate.findViewById<View>(R.id.btnSubtitleSettings).visibility = View.GONE
                val group = inflate as ViewGroup
                (group.getChildAt(1) as TextView).text = "Pilih Kualitas Video"
                val gridLayout = group.findViewById<GridLayout>(R.id.containerSubtitleList)
                gridLayout.columnCount = 5
                val resources = controller.activity.resources
                val density = resources.displayMetrics.density
                (backReleaseInterval.element as Iterable<*>).forEachIndexed { count, previous ->
                    val text = previous as String
                    val query = controller.activity.layoutInflater.inflate(R.layout.item_dialog_option, gridLayout, false) as TextView
                    // The current pick is marked with a check-mark prefix.
                    query.setText(if (count == selectedIndex.element) "✓ " + text else text)
                    val params = GridLayout.LayoutParams()
                    // A width of 0 with a column weight of 1.0 makes the five columns share the
                    // width equally. Integer.MIN_VALUE is GridLayout.UNDEFINED, so each cell is
                    // placed automatically.
                    params.width = 0
                    params.height = -2
                    params.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0f)
                    query.setLayoutParams(params)
                    // Padding is 16 dp converted to pixels; for example, a density of 2.0 gives 32
                    // px.
                    val i = (16 * density).toInt()
                    query.setPadding(i, i, i, i)
                    query.setOnClickListener(ChoiceClickListener(selectedIndex, count, followMessages, text, dialog, 1))
                    gridLayout.addView(query)
                    // Focus starts on the selected choice.
                    if (count == selectedIndex.element) {
                        query.requestFocus()
                    }
                }
                controller.loadUrl(dialog, dismissOnPick)
                dialog.show()
            }
            1 -> {
                val subtitleOffsetMs = options as Ref.ObjectRef<*>
                val callbackRef = pendingCallback as Ref.ObjectRef<*>
                val invertControls = subtitleOffsetMs.element as List<String>
                // The index is read once when the click happens and is used as the dialog's
                // initial selection.
                val subtitleListFontSize = selectedIndex.element
                // The callback stores the picked index and writes the chosen text, with its
                // selection marker, onto the label held by callbackRef.
                val clickCallback: (Int) -> Unit = { index ->
                    // The pick is stored and shown on the label held by callbackRef.
                    selectedIndex.element = index
                    (callbackRef.element as? TextView)?.text = PlayerTrackDialogs.withSelectionMarker(invertControls[index])
                }
                // An empty list opens no dialog.
                if (!invertControls.isEmpty()) {
                    val wrapped = CallbackAdapter(6, clickCallback)
                    controller.showTvOptionDialog("Kualitas Video", invertControls, dismissOnPick, subtitleListFontSize, columns = 5, onSelect = wrapped)
                }
            }
            else -> {
                // The server mode takes the option list and the target TextView directly, not
                // through refs.
                val subtitleFontSize = options as ArrayList<String>
                val subtitleBackgroundPreset = pendingCallback as TextView
                val dialog = BottomSheetDialog(controller.activity)
                val inflate = controller.activity.layoutInflater.inflate(R.layout.dialog_subtitle_selection, null)
                dialog.setContentView(inflate)
                (inflate.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
                dialog.behavior.state = 3
                inflate.findViewById<View>(R.id.btnSubtitleSettings).visibility = View.GONE
                val group = inflate as ViewGroup
                (group.getChildAt(1) as TextView).text = "Pilih Server"
                val gridLayout = group.findViewById<GridLayout>(R.id.containerSubtitleList)
                gridLayout.columnCount = 5
                val resources = controller.activity.resources
                val density = resources.displayMetrics.density
                subtitleFontSize.forEachIndexed { count, srcRes ->
                    val text = srcRes
                    val query = controller.activity.layoutInflater.inflate(R.layout.item_dialog_option, gridLayout, false) as TextView
                    query.setText(if (count == selectedIndex.element) "✓ " + text else text)
                    val params = GridLayout.LayoutParams()
                    params.width = 0
                    params.height = -2
                    params.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0f)
                    query.setLayoutParams(params)
                    val i = (16 * density).toInt()
                    query.setPadding(i, i, i, i)
                    // Unlike the mode 0 grid, each choice here gets the label itself and mode 0.
                    query.setOnClickListener(ChoiceClickListener(selectedIndex, count, subtitleBackgroundPreset, text, dialog, 0))
                    gridLayout.addView(query)
                    if (count == selectedIndex.element) {
                        query.requestFocus()
                    }
                }
                controller.loadUrl(dialog, dismissOnPick)
                dialog.show()
            }
        }
    }
}
