/*
 * Turns D-pad presses on the TV color picker's saturation/value panel into edits of a shared HSV
 * array, gated by a shared edit flag. Only key-down events are acted on. OK or Enter flips the
 * flag and rewrites the hint, and Back clears the flag but only while editing. In edit mode the
 * arrow keys move saturation or value by 0.05, clamped to 0..1, and then
 * PlayerTrackDialogs.updateColorPicker redraws the panel, cursor and previews from that same
 * array. The array is the one the dialog also hands to its hue bar, touch listener and save
 * button, so key edits reach every one of them.
 */
package app.player.ui

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.lordedex.app.ui.widget.OutlineTextView
import kotlin.jvm.internal.Ref

/**
 * D-pad handling for the TV color picker: OK toggles edit mode, and while editing
 * up/down change the value and left/right the saturation.
 */
class ColorPickerKeyListener(
    private val editFlag: Ref.BooleanRef,
    private val hsv: FloatArray,
    private val hintText: TextView,
    private val satValView: View,
    private val satValCursorView: View,
    private val previewView: View,
    private val previewText: OutlineTextView,
) : View.OnKeyListener {

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val action = event.action
        // Auto-repeat also arrives as ACTION_DOWN, so holding an arrow keeps stepping by 0.05
        // until the clamp stops it; key-up events reach the final false return.
        if (action == KeyEvent.ACTION_DOWN) {
            val defaultHint = "Tekan OK untuk mulai edit warna."
            val modeEdit = editFlag
            val hint = hintText
            when {
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) -> {
                    // Toggling rather than setting means a second OK leaves edit mode, and the
                    // hint text always follows the new flag value.
                    modeEdit.element = !modeEdit.element
                    hint.text = if (modeEdit.element) "Mode edit aktif. OK untuk selesai." else defaultHint
                    return true
                }

                // Back is consumed only while editing, so the first Back ends edit mode and leaves
                // the dialog open; outside edit mode it is not consumed here.
                keyCode == KeyEvent.KEYCODE_BACK && modeEdit.element -> {
                    modeEdit.element = false
                    hint.text = defaultHint
                    return true
                }

                // Arrow keys change nothing unless edit mode is on; they then return false and are
                // left to default handling such as focus movement.
                modeEdit.element -> {
                    val colorHsv = hsv
                    val satValTarget = satValView
                    val targetCursor = satValCursorView
                    val colorPreviewTarget = previewView
                    val previewTextTarget = previewText
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Index 2 is value in Android's HSV order; for example 0.98 + 0.05 =
                            // 1.03 clamps to 1.0, so repeated Up presses stop at full brightness.
                            colorHsv[2] = (colorHsv[2] + 0.05f).coerceIn(0.0f, 1.0f)
                            // The redraw reads the array, so it has to come after the write above,
                            // or the panel would show the old color.
                            PlayerTrackDialogs.updateColorPicker(satValTarget, targetCursor, colorPreviewTarget, previewTextTarget, colorHsv)
                            return true
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            colorHsv[2] = (colorHsv[2] - 0.05f).coerceIn(0.0f, 1.0f)
                            PlayerTrackDialogs.updateColorPicker(satValTarget, targetCursor, colorPreviewTarget, previewTextTarget, colorHsv)
                            return true
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Index 1 is saturation; for example 0.03 - 0.05 = -0.02 clamps to
                            // 0.0, so Left stops at grey.
                            colorHsv[1] = (colorHsv[1] - 0.05f).coerceIn(0.0f, 1.0f)
                            PlayerTrackDialogs.updateColorPicker(satValTarget, targetCursor, colorPreviewTarget, previewTextTarget, colorHsv)
                            return true
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            colorHsv[1] = (colorHsv[1] + 0.05f).coerceIn(0.0f, 1.0f)
                            PlayerTrackDialogs.updateColorPicker(satValTarget, targetCursor, colorPreviewTarget, previewTextTarget, colorHsv)
                            return true
                        }

                        else -> {}
                    }
                }

                else -> {}
            }
        }
        // Any other key, including non-arrow keys during edit mode, is reported as unhandled.
        return false
    }
}
