/*
 * On click, flips the shared edit flag and redraws the subtitle style preview from all shared
 * holders. mode chooses the function: 0 calls PlayerTrackDialogs.updateTvSubtitlePreview, and any
 * other value calls updateSubtitlePreview. Both branches pass the same sixteen values in the same
 * order, and the editFlag box itself goes in, not its value. The preview code therefore reads the
 * state that was just written.
 */
package app.player.ui

import android.view.View
import android.widget.TextView
import com.lordedex.app.ui.widget.OutlineTextView
import kotlin.jvm.internal.Ref

class ToggleEditClickListener(
    private val colorState: Ref.IntRef,
    private val hintText: TextView,
    private val presenter: PlayerTrackDialogs,
    private val fontSizeText: TextView,
    private val backgroundText: Ref.IntRef,
    private val outlineText: TextView,
    private val outlineWidthText: Ref.IntRef,
    private val positionText: TextView,
    private val positionRowText: Ref.IntRef,
    private val shadowText: TextView,
    private val editFlag: Ref.BooleanRef,
    private val shadowColorText: TextView,
    private val shadowColorState: Ref.IntRef,
    private val opacityText: TextView,
    private val previewBox: View,
    private val previewText: OutlineTextView,
    private val mode: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // The flag flips before the redraw so the preview function sees the new state; two
                // clicks return it to where it started.
                editFlag.element = !editFlag.element
                PlayerTrackDialogs.updateTvSubtitlePreview(
                    hintText,
                    presenter,
                    colorState,
                    fontSizeText,
                    backgroundText,
                    outlineText,
                    outlineWidthText,
                    positionText,
                    positionRowText,
                    shadowText,
                    editFlag,
                    shadowColorText,
                    shadowColorState,
                    opacityText,
                    previewBox,
                    previewText,
                )
            }

            else -> {
                // Reached for every mode other than 0, negative values included. It toggles the
                // flag the same way before the redraw.
                editFlag.element = !editFlag.element
                PlayerTrackDialogs.updateSubtitlePreview(
                    hintText,
                    presenter,
                    colorState,
                    fontSizeText,
                    backgroundText,
                    outlineText,
                    outlineWidthText,
                    positionText,
                    positionRowText,
                    shadowText,
                    editFlag,
                    shadowColorText,
                    shadowColorState,
                    opacityText,
                    previewBox,
                    previewText,
                )
            }
        }
    }
}
