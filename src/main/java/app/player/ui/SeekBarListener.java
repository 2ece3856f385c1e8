/*
 * Seek bar handler for a colour picker. Each progress change writes the bar's value into hsv[0]
 * and asks PlayerTrackDialogs to redraw the panel, cursor, swatch and text preview from the array.
 * Kind 0 calls updateColorPicker and other kinds call refreshColorPicker. Touch start and stop do
 * nothing.
 */
package app.player.ui;

import android.view.View;
import android.widget.SeekBar;

import com.lordedex.app.ui.widget.OutlineTextView;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final float[] hsv;
    public final View colorPanel;
    public final View panelCursor;
    public final View colorSwatch;
    public final OutlineTextView preview;

    public SeekBarListener(float[] fArr, View view, View view2, View view3, OutlineTextView outlineTextView, int i) {
        this.kind = i;
        this.hsv = fArr;
        this.colorPanel = view;
        this.panelCursor = view2;
        this.colorSwatch = view3;
        this.preview = outlineTextView;
    }

    private final void onTrackingStartedPrimary(SeekBar seekBar) {}

    private final void onTrackingStoppedPrimary(SeekBar seekBar) {}

    private final void onTrackingStartedSecondary(SeekBar seekBar) {}

    private final void onTrackingStoppedSecondary(SeekBar seekBar) {}

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (this.kind) {
            case 0: {
                float[] hsv = this.hsv;
                // The int progress is stored as a float, so progress 200 sets hsv[0] to 200.0. The
                // array is written in place, so any other holder of the same array sees the new
                // value.
                hsv[0] = i;
                PlayerTrackDialogs.updateColorPicker(this.colorPanel, this.panelCursor, this.colorSwatch, this.preview, hsv);
                return;
            }
            default: {
                float[] hsv = this.hsv;
                hsv[0] = i;
                PlayerTrackDialogs.refreshColorPicker(this.colorPanel, this.panelCursor, this.colorSwatch, this.preview, hsv);
                return;
            }
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        int kind = this.kind;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int kind = this.kind;
    }
}
