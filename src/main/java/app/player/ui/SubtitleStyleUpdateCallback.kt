/*
 * Writes a picked option into one of the shared Ref holders of the subtitle style dialog, then
 * redraws every row value and the preview from all the holders. The dialog and its other callbacks
 * hold the same Ref objects, so a value written here is what the next redraw and any later
 * callback read. Each public constructor passes its first holder twice: once as target and once in
 * its own slot. That makes target the same object as that row's field. The bold holder is only
 * passed through; target is always an IntRef, so this class never changes bold.
 */
package app.player.ui

import android.view.View
import android.widget.TextView
import com.lordedex.app.ui.widget.OutlineTextView
import kotlin.jvm.internal.Ref

/**
 * Stores a value picked for one row of the subtitle style dialog (size, background, outline,
 * position or colour) and redraws the row values and the preview. Kinds 8, 3, 1, 9 and 2 belong
 * to the TV dialog, the others to the phone dialog. Each constructor takes the picked row's holder
 * first, then the other holders in dialog order.
 */
class SubtitleStyleUpdateCallback private constructor(
    private val target: Ref.IntRef,
    private val presenter: PlayerTrackDialogs,
    private val sizeIndex: Ref.IntRef,
    private val sizeValue: TextView,
    private val backgroundIndex: Ref.IntRef,
    private val backgroundValue: TextView,
    private val outlineIndex: Ref.IntRef,
    private val outlineValue: TextView,
    private val positionIndex: Ref.IntRef,
    private val positionValue: TextView,
    private val bold: Ref.BooleanRef,
    private val boldValue: TextView,
    private val color: Ref.IntRef,
    private val colorValue: TextView,
    private val helper: TextView,
    private val outlineRow: View,
    private val preview: OutlineTextView,
    private val kind: Int,
    @Suppress("UNUSED_PARAMETER") marker: Unit
) : (Int) -> Unit {

    /** Size row. */
    constructor(
        sizeIndex: Ref.IntRef, sizeValue: TextView, presenter: PlayerTrackDialogs, backgroundValue: TextView,
        backgroundIndex: Ref.IntRef, outlineValue: TextView, outlineIndex: Ref.IntRef, positionValue: TextView,
        positionIndex: Ref.IntRef, boldValue: TextView, bold: Ref.BooleanRef, colorValue: TextView, color: Ref.IntRef,
        helper: TextView, outlineRow: View, preview: OutlineTextView, kind: Int
    ) : this(sizeIndex, presenter, sizeIndex, sizeValue, backgroundIndex, backgroundValue, outlineIndex, outlineValue,
        positionIndex, positionValue, bold, boldValue, color, colorValue, helper, outlineRow, preview, kind, Unit)

    /** Background row. */
    constructor(
        backgroundIndex: Ref.IntRef, sizeValue: TextView, presenter: PlayerTrackDialogs, sizeIndex: Ref.IntRef,
        backgroundValue: TextView, outlineValue: TextView, outlineIndex: Ref.IntRef, positionValue: TextView,
        positionIndex: Ref.IntRef, boldValue: TextView, bold: Ref.BooleanRef, colorValue: TextView, color: Ref.IntRef,
        helper: TextView, outlineRow: View, preview: OutlineTextView, kind: Int
    ) : this(backgroundIndex, presenter, sizeIndex, sizeValue, backgroundIndex, backgroundValue, outlineIndex, outlineValue,
        positionIndex, positionValue, bold, boldValue, color, colorValue, helper, outlineRow, preview, kind, Unit)

    /** Outline row. */
    constructor(
        outlineIndex: Ref.IntRef, sizeValue: TextView, presenter: PlayerTrackDialogs, sizeIndex: Ref.IntRef,
        backgroundValue: TextView, backgroundIndex: Ref.IntRef, outlineValue: TextView, positionValue: TextView,
        positionIndex: Ref.IntRef, boldValue: TextView, bold: Ref.BooleanRef, colorValue: TextView, color: Ref.IntRef,
        helper: TextView, outlineRow: View, preview: OutlineTextView, kind: Int
    ) : this(outlineIndex, presenter, sizeIndex, sizeValue, backgroundIndex, backgroundValue, outlineIndex, outlineValue,
        positionIndex, positionValue, bold, boldValue, color, colorValue, helper, outlineRow, preview, kind, Unit)

    /** Position row. */
    constructor(
        positionIndex: Ref.IntRef, sizeValue: TextView, presenter: PlayerTrackDialogs, sizeIndex: Ref.IntRef,
        backgroundValue: TextView, backgroundIndex: Ref.IntRef, outlineValue: TextView, outlineIndex: Ref.IntRef,
        positionValue: TextView, boldValue: TextView, bold: Ref.BooleanRef, colorValue: TextView, color: Ref.IntRef,
        helper: TextView, outlineRow: View, preview: OutlineTextView, kind: Int
    ) : this(positionIndex, presenter, sizeIndex, sizeValue, backgroundIndex, backgroundValue, outlineIndex, outlineValue,
        positionIndex, positionValue, bold, boldValue, color, colorValue, helper, outlineRow, preview, kind, Unit)

    /** Colour row; the picked value is an ARGB colour. */
    constructor(
        color: Ref.IntRef, sizeValue: TextView, presenter: PlayerTrackDialogs, sizeIndex: Ref.IntRef,
        backgroundValue: TextView, backgroundIndex: Ref.IntRef, outlineValue: TextView, outlineIndex: Ref.IntRef,
        positionValue: TextView, positionIndex: Ref.IntRef, boldValue: TextView, bold: Ref.BooleanRef,
        colorValue: TextView, helper: TextView, outlineRow: View, preview: OutlineTextView, kind: Int
    ) : this(color, presenter, sizeIndex, sizeValue, backgroundIndex, backgroundValue, outlineIndex, outlineValue,
        positionIndex, positionValue, bold, boldValue, color, colorValue, helper, outlineRow, preview, kind, Unit)

    /**
     * For the colour row the value is an ARGB int; for the other rows it is the picked option
     * index. Example: with the size constructor, target and sizeIndex are one object, so picking 2
     * sets sizeIndex.element to 2 and the redraw below shows size option 2.
     */
    override fun invoke(value: Int) {
        // The write must come before the redraw, which reads every holder again rather than taking
        // the value as an argument.
        target.element = value
        // Only kinds 8, 3, 1, 9 and 2 take the TV redraw; any other int falls to the phone redraw,
        // so a new TV kind has to be added to this test.
        if (kind == 8 || kind == 3 || kind == 1 || kind == 9 || kind == 2) {
            // Arguments follow the size constructor's parameter order, each value view next to its
            // holder, not the field order; both redraw methods take the same list.
            PlayerTrackDialogs.updateTvSubtitlePreview(
                sizeValue, presenter, sizeIndex, backgroundValue, backgroundIndex, outlineValue, outlineIndex,
                positionValue, positionIndex, boldValue, bold, colorValue, color, helper, outlineRow, preview
            )
        } else {
            // Same arguments as the TV branch, read after the write, so the phone preview shows
            // the new pick.
            PlayerTrackDialogs.updateSubtitlePreview(
                sizeValue, presenter, sizeIndex, backgroundValue, backgroundIndex, outlineValue, outlineIndex,
                positionValue, positionIndex, boldValue, bold, colorValue, color, helper, outlineRow, preview
            )
        }
    }
}
