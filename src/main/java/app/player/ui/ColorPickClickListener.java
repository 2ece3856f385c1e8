/*
 * Click listener for a color picker dialog: on click it turns the hue, saturation and value array
 * into a color, passes it to the style callback, then dismisses the dialog.
 */
package app.player.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public final class ColorPickClickListener implements View.OnClickListener {
    public final int $kind;
    public final SubtitleStyleUpdateCallback $callback;
    public final Dialog $dialog;
    public final float[] $hsv;

    public ColorPickClickListener(SubtitleStyleUpdateCallback callback, Dialog dialog, float[] hsv, int i) {
        this.$kind = i;
        this.$callback = callback;
        this.$dialog = dialog;
        this.$hsv = hsv;
    }

    @Override
    public final void onClick(View view) {
        switch ($kind) {
            case 0:
                // Color.HSVToColor gives an opaque color and reads the array only at click time,
                // so any change made to the array after construction is picked up.
                this.$callback.invoke(Integer.valueOf(Color.HSVToColor(this.$hsv)));
                this.$dialog.dismiss();
                return;

            default:
                this.$callback.invoke(Integer.valueOf(Color.HSVToColor(this.$hsv)));
                this.$dialog.dismiss();
                return;
        }
    }
}
