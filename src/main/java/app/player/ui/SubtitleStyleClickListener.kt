/*
 * Opens the editor for one subtitle style setting when its row is clicked, with the setting fixed
 * by styleIndex at construction. For option rows, onClick builds a SubtitleStyleUpdateCallback
 * from the shared Ref boxes and views plus a numeric code, and passes it with a label list and the
 * current selection to a presenter dialog. The two color rows instead build a full-screen picker
 * whose hue bar, panel listeners and save buttons all share one HSV array seeded from colorState.
 * The Ref.IntRef and Ref.BooleanRef fields are mutable boxes, so a value written through one
 * holder is seen by every listener holding the same box.
 */
package app.player.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.lordedex.app.R
import com.lordedex.app.ui.widget.OutlineTextView
import kotlin.jvm.internal.Ref
import app.player.ui.SeekBarListener as HueSeekBarListener
import app.player.ui.ProgressTouchListener as TvSatValTouchListener
import app.player.ui.ColorPickClickListener as DialogActionClickListener
import app.player.ui.NoOpClickListener as ConsumeClickListener
import app.player.ui.SeekTouchListener as SatValTouchListener
import app.player.ui.ColorPickClickListener as ColorSaveClickListener

/**
 * Click handler for the subtitle style rows. [styleIndex] selects the row:
 * 0..4 are the TV variants, 5..8 and the rest the mobile variants.
 */
class SubtitleStyleClickListener(
    private val presenter: PlayerTrackDialogs,
    private val colorState: Ref.IntRef,
    private val compact: Boolean,
    private val fontSizeText: TextView,
    private val backgroundText: Ref.IntRef,
    private val outlineText: TextView,
    private val outlineWidthText: Ref.IntRef,
    private val positionText: TextView,
    private val positionRowText: Ref.IntRef,
    private val shadowText: TextView,
    private val shadowColorState: Ref.IntRef,
    private val opacityText: TextView,
    private val hsvHolder: Ref.BooleanRef,
    private val hueText: TextView,
    private val previewBox: TextView,
    private val satValView: View,
    private val previewText: OutlineTextView,
    private val styleIndex: Int,
) : View.OnClickListener {

    /**
     * Takes the same eighteen values as the primary constructor but with compact before
     * colorState, each text view before its Ref box, and shadowColorState after hueText. It
     * forwards them in primary order, so the argument types in sequence decide which overload a
     * call site picks.
     */
    constructor(
        presenter: PlayerTrackDialogs,
        compact: Boolean,
        colorState: Ref.IntRef,
        fontSizeText: TextView,
        outlineText: TextView,
        backgroundText: Ref.IntRef,
        positionText: TextView,
        outlineWidthText: Ref.IntRef,
        shadowText: TextView,
        positionRowText: Ref.IntRef,
        opacityText: TextView,
        hsvHolder: Ref.BooleanRef,
        hueText: TextView,
        shadowColorState: Ref.IntRef,
        previewBox: TextView,
        satValView: View,
        previewText: OutlineTextView,
        styleIndex: Int,
    ) : this(presenter, colorState, compact, fontSizeText, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, shadowColorState, opacityText, hsvHolder, hueText, previewBox, satValView, previewText, styleIndex)

    /**
     * Differs from the previous overload only in the middle run: backgroundText comes before
     * outlineText, and positionText comes before outlineWidthText. The values are reordered into
     * the primary layout.
     */
    constructor(
        presenter: PlayerTrackDialogs,
        compact: Boolean,
        colorState: Ref.IntRef,
        fontSizeText: TextView,
        backgroundText: Ref.IntRef,
        outlineText: TextView,
        positionText: TextView,
        outlineWidthText: Ref.IntRef,
        shadowText: TextView,
        positionRowText: Ref.IntRef,
        opacityText: TextView,
        hsvHolder: Ref.BooleanRef,
        hueText: TextView,
        shadowColorState: Ref.IntRef,
        previewBox: TextView,
        satValView: View,
        previewText: OutlineTextView,
        styleIndex: Int,
    ) : this(presenter, colorState, compact, fontSizeText, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, shadowColorState, opacityText, hsvHolder, hueText, previewBox, satValView, previewText, styleIndex)

    /**
     * In this ordering outlineWidthText precedes positionText, while shadowText still precedes
     * positionRowText. Everything else matches the overload above.
     */
    constructor(
        presenter: PlayerTrackDialogs,
        compact: Boolean,
        colorState: Ref.IntRef,
        fontSizeText: TextView,
        backgroundText: Ref.IntRef,
        outlineText: TextView,
        outlineWidthText: Ref.IntRef,
        positionText: TextView,
        shadowText: TextView,
        positionRowText: Ref.IntRef,
        opacityText: TextView,
        hsvHolder: Ref.BooleanRef,
        hueText: TextView,
        shadowColorState: Ref.IntRef,
        previewBox: TextView,
        satValView: View,
        previewText: OutlineTextView,
        styleIndex: Int,
    ) : this(presenter, colorState, compact, fontSizeText, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, shadowColorState, opacityText, hsvHolder, hueText, previewBox, satValView, previewText, styleIndex)

    /**
     * Here positionRowText follows positionText directly and shadowText follows it. This is the
     * closest to primary order apart from compact and shadowColorState.
     */
    constructor(
        presenter: PlayerTrackDialogs,
        compact: Boolean,
        colorState: Ref.IntRef,
        fontSizeText: TextView,
        backgroundText: Ref.IntRef,
        outlineText: TextView,
        outlineWidthText: Ref.IntRef,
        positionText: TextView,
        positionRowText: Ref.IntRef,
        shadowText: TextView,
        opacityText: TextView,
        hsvHolder: Ref.BooleanRef,
        hueText: TextView,
        shadowColorState: Ref.IntRef,
        previewBox: TextView,
        satValView: View,
        previewText: OutlineTextView,
        styleIndex: Int,
    ) : this(presenter, colorState, compact, fontSizeText, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, shadowColorState, opacityText, hsvHolder, hueText, previewBox, satValView, previewText, styleIndex)

    /**
     * Each branch passes a different trailing number to SubtitleStyleUpdateCallback, which picks
     * the setting the callback applies. The TV and mobile rows for the same setting use different
     * numbers: size 8 vs 4, background 3 vs 0, outline 1 vs 5, position 9 vs 7, color 2 vs 6.
     */
    override fun onClick(view: View) {
        when (styleIndex) {
            // Every option branch, TV and mobile alike, preselects colorState.element, read at
            // click time. A change written into that box before the click is therefore what the
            // dialog highlights.
            0 -> {
                val options = presenter.sizeLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, outlineText, backgroundText, positionText, outlineWidthText, shadowText, positionRowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 8)
                // TV shows sizes in three columns and mobile in two. The background and position
                // grids use the same column counts on both (two and one).
                presenter.showTvOptionDialog("Ukuran Teks", options, compact, selected, columns = 3, onSelect = callback)
            }

            1 -> {
                val options = presenter.backgroundLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, positionText, outlineWidthText, shadowText, positionRowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 3)
                presenter.showTvOptionDialog("Gaya Latar", options, compact, selected, columns = 2, onSelect = callback)
            }

            2 -> {
                val options = presenter.outlineLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, outlineWidthText, positionText, shadowText, positionRowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 1)
                presenter.showTvOptionDialog("Ketebalan Outline", options, compact, selected, columns = 3, onSelect = callback)
            }

            3 -> {
                val options = presenter.positionLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 9)
                presenter.showTvOptionDialog("Posisi Vertikal", options, compact, selected, columns = 1, onSelect = callback)
            }

            4 -> {
                // The color is read from the box when the row is clicked, not at construction, so
                // the picker opens on the box's current value.
                val currentColor = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, shadowColorState, opacityText, hsvHolder, hueText, previewBox, satValView, previewText, 2)
                val activity: Activity = presenter.activity
                // The translucent no-title theme plus the MATCH_PARENT window size lets the
                // semi-opaque background color cover the whole screen behind the picker.
                val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
                val root = activity.layoutInflater.inflate(R.layout.dialog_tv_color_picker, null)
                dialog.setContentView(root)
                // The window can be null, so layout and background are applied only when it
                // exists.
                dialog.window?.let { window ->
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#99000000")))
                }
                root.findViewById<TextView>(R.id.tvColorPickerTitle).text = "Warna Teks"
                val helperText = root.findViewById<TextView>(R.id.tvColorPickerHelper)
                val pickerPreviewText = root.findViewById<OutlineTextView>(R.id.tvColorPickerPreviewText)
                val colorPreview = root.findViewById<View>(R.id.viewColorPreview)
                val satValContainer = root.findViewById<View>(R.id.containerSatVal)
                val satValPanel = root.findViewById<View>(R.id.viewSatVal)
                val satValCursor = root.findViewById<View>(R.id.viewSatValCursor)
                val hueBar = root.findViewById<SeekBar>(R.id.seekBarHue)
                val cancelButton = root.findViewById<TextView>(R.id.btnColorPickerCancel)
                val saveButton = root.findViewById<TextView>(R.id.btnColorPickerSave)
                // A new array is made per dialog. colorToHSV fills hue in degrees 0..360 and
                // saturation and value in 0..1, and all listeners below mutate this one instance.
                val hsv = FloatArray(3)
                Color.colorToHSV(currentColor, hsv)
                // The flag starts false, so the helper text set further down always begins with
                // the press-OK prompt.
                val editFlag = Ref.BooleanRef()
                // The hue is truncated to whole degrees for the bar, for example 212.7 becomes
                // progress 212, while the array keeps 212.7 until the bar moves.
                hueBar.progress = hsv[0].toInt()
                // The TV picker passes 1 as the trailing argument here and the mobile picker
                // passes 0.
                hueBar.setOnSeekBarChangeListener(HueSeekBarListener(hsv, satValPanel, satValCursor, colorPreview, pickerPreviewText, 1))
                // Touch and D-pad both edit the same hsv array and redraw the same panel, cursor
                // and previews, so either input moves one shared cursor.
                satValContainer.setOnTouchListener(TvSatValTouchListener(satValPanel, satValCursor, colorPreview, pickerPreviewText, hsv))
                satValContainer.setOnKeyListener(ColorPickerKeyListener(editFlag, hsv, helperText, satValPanel, satValCursor, colorPreview, pickerPreviewText))
                // Cancel gets only the dialog and no callback, so it has no path to apply the
                // edited color.
                cancelButton.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 12))
                // Save gets the callback together with the live array, so it sees every edit made
                // by the hue bar, touch and keys.
                saveButton.setOnClickListener(DialogActionClickListener(callback, dialog, hsv, 11))
                // The panel, cursor and previews are drawn once before showing, so they match the
                // starting color before any input arrives.
                PlayerTrackDialogs.updateColorPicker(satValPanel, satValCursor, colorPreview, pickerPreviewText, hsv)
                helperText.text = if (editFlag.element) "Mode edit aktif. OK untuk selesai." else "Tekan OK untuk mulai edit warna."
                presenter.loadUrl(dialog, compact)
                dialog.show()
                // Focus is requested after show so the D-pad goes straight to the panel and its
                // ColorPickerKeyListener; an unfocused panel receives no key events.
                satValContainer.requestFocus()
            }

            5 -> {
                val options = presenter.sizeLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, outlineText, backgroundText, positionText, outlineWidthText, shadowText, positionRowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 4)
                presenter.showQualityPicker("Ukuran Teks", options, compact, selected, columns = 2, onSelect = callback)
            }

            6 -> {
                val options = presenter.backgroundLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, positionText, outlineWidthText, shadowText, positionRowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 0)
                presenter.showQualityPicker("Gaya Latar", options, compact, selected, columns = 2, onSelect = callback)
            }

            7 -> {
                val options = presenter.outlineLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, outlineWidthText, positionText, shadowText, positionRowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 5)
                presenter.showQualityPicker("Ketebalan Outline", options, compact, selected, columns = 2, onSelect = callback)
            }

            8 -> {
                val options = presenter.positionLabels.asList()
                val selected = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, opacityText, hsvHolder, hueText, shadowColorState, previewBox, satValView, previewText, 7)
                presenter.showQualityPicker("Posisi Vertikal", options, compact, selected, columns = 1, onSelect = callback)
            }

            else -> {
                // Any styleIndex outside 0..8, negatives included, opens the mobile color picker.
                val currentColor = colorState.element
                val callback = SubtitleStyleUpdateCallback(colorState, fontSizeText, presenter, backgroundText, outlineText, outlineWidthText, positionText, positionRowText, shadowText, shadowColorState, opacityText, hsvHolder, hueText, previewBox, satValView, previewText, 6)
                val activity: Activity = presenter.activity
                val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
                val root = activity.layoutInflater.inflate(R.layout.dialog_mobile_color_picker, null)
                dialog.setContentView(root)
                // Back and taps outside the window close this dialog. Zero window animations make
                // it appear and vanish without a transition.
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                dialog.window?.let { window ->
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Color 0 is fully transparent, so the window itself draws no scrim and only
                    // the inflated layout is visible.
                    window.setBackgroundDrawable(ColorDrawable(0))
                    val attributes: WindowManager.LayoutParams = window.attributes
                    attributes.windowAnimations = 0
                    window.attributes = attributes
                }
                root.findViewById<TextView>(R.id.tvColorPickerTitle).text = "Warna Teks"
                val helperText = root.findViewById<TextView>(R.id.tvColorPickerHelper)
                val pickerPreviewText = root.findViewById<OutlineTextView>(R.id.tvColorPickerPreviewText)
                val colorPreview = root.findViewById<View>(R.id.viewColorPreview)
                val satValContainer = root.findViewById<View>(R.id.containerSatVal)
                val satValPanel = root.findViewById<View>(R.id.viewSatVal)
                val satValCursor = root.findViewById<View>(R.id.viewSatValCursor)
                val hueBar = root.findViewById<SeekBar>(R.id.seekBarHue)
                val cancelButton = root.findViewById<TextView>(R.id.btnColorPickerCancel)
                val saveButton = root.findViewById<TextView>(R.id.btnColorPickerSave)
                val cancelSideButton = root.findViewById<TextView>(R.id.btnColorPickerCancelSide)
                val saveSideButton = root.findViewById<TextView>(R.id.btnColorPickerSaveSide)
                val dismissLayer = root.findViewById<FrameLayout>(R.id.dialogDismissLayer)
                val surface = root.findViewById<LinearLayout>(R.id.layoutColorPickerSurface)
                val actionRow = root.findViewById<LinearLayout>(R.id.layoutColorPickerActionRow)
                val actionRail = root.findViewById<LinearLayout>(R.id.layoutColorPickerActionRail)
                val contentScroll = root.findViewById<NestedScrollView>(R.id.scrollColorPickerContent)
                val hsv = FloatArray(3)
                Color.colorToHSV(currentColor, hsv)
                helperText.text = "Geser warna sampai preview terlihat pas."
                // Tapping the full-screen layer dismisses, and the surface consumes its own clicks
                // so taps on the picker body do not fall through to that layer.
                dismissLayer.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 17))
                surface.setOnClickListener(ConsumeClickListener())
                // Compact layout shows the side action rail instead of the bottom action row.
                actionRow.visibility = if (compact) View.GONE else View.VISIBLE
                actionRail.visibility = if (compact) View.VISIBLE else View.GONE
                hueBar.progress = hsv[0].toInt()
                hueBar.setOnSeekBarChangeListener(HueSeekBarListener(hsv, satValPanel, satValCursor, colorPreview, pickerPreviewText, 0))
                // Unlike the TV touch listener, this one also receives satValContainer itself
                // besides the panel, cursor and previews.
                satValContainer.setOnTouchListener(SatValTouchListener(satValPanel, satValContainer, hsv, satValCursor, colorPreview, pickerPreviewText))
                // The bottom-row and side-rail cancel buttons differ only in their trailing
                // number, 18 and 19. Whichever pair the compact flag shows, cancel behaves the
                // same way.
                cancelButton.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 18))
                // Both save buttons share the callback and the live hsv array and differ only in
                // their trailing number, 0 or 1.
                saveButton.setOnClickListener(ColorSaveClickListener(callback, dialog, hsv, 0))
                cancelSideButton.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 19))
                saveSideButton.setOnClickListener(ColorSaveClickListener(callback, dialog, hsv, 1))
                // The mobile picker's first draw uses refreshColorPicker, where the TV picker used
                // updateColorPicker.
                PlayerTrackDialogs.refreshColorPicker(satValPanel, satValCursor, colorPreview, pickerPreviewText, hsv)
                presenter.loadUrl(dialog, compact)
                dialog.show()
                // Posted rather than run directly so it runs on a later turn of the UI thread,
                // after dialog.show() has attached the root. compact is passed for both of the
                // last two arguments.
                root.post(ResizeContentTask(presenter, surface, contentScroll, compact, compact))
            }
        }
    }
}
