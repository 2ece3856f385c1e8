/*
 * Touch listener for a two-axis picker area: on press and drag it maps the finger position inside
 * the track view to fractions in a shared float array, then refreshes the picker views through
 * PlayerTrackDialogs.updateColorPicker.
 */
package app.player.ui;

import android.view.MotionEvent;
import android.view.View;

import app.ui.coroutines.CoroutineUtils;
import com.lordedex.app.ui.widget.OutlineTextView;

public final class ProgressTouchListener implements View.OnTouchListener {
    public final View $track;
    public final float[] $values;
    public final View $startView;
    public final View $endView;
    public final OutlineTextView $label;

    public ProgressTouchListener(View track, View startView, View endView, OutlineTextView label, float[] values) {
        this.$track = track;
        this.$values = values;
        this.$startView = startView;
        this.$endView = endView;
        this.$label = label;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        float width = this.$track.getWidth();
        float height = this.$track.getHeight();
        int action = event.getAction();
        // Only press and move update the picked position.
        if (action == 0 || action == 2) {
            float dx = CoroutineUtils.clamp(event.getX(), 0.0f, width);
            float dy = CoroutineUtils.clamp(event.getY(), 0.0f, height);
            float seek = width > 0.0f ? dx / width : 0.0f;
            float[] values = this.$values;
            // Index 1 grows left to right and index 2 grows bottom to top; a 200 by 100 track
            // touched at (50, 20) stores 0.25 and 0.8. A zero size stores 0.
            values[1] = seek;
            values[2] = height > 0.0f ? 1.0f - (dy / height) : 0.0f;
            PlayerTrackDialogs.updateColorPicker(this.$track, this.$startView, this.$endView, this.$label, values);
        }
        // Every event is consumed, including ones that change nothing.
        return true;
    }
}
