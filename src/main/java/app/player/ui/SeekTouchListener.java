/*
 * Touch listener for a two-axis picker area that maps the finger position in the track view to
 * fractions in a shared float array and redraws through PlayerTrackDialogs.refreshColorPicker.
 * While the finger is down, it stops the container's parent from intercepting the gesture, and it
 * releases that hold on release or cancel.
 */
package app.player.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import app.ui.coroutines.CoroutineUtils;
import com.lordedex.app.ui.widget.OutlineTextView;

public final class SeekTouchListener implements View.OnTouchListener {
    public final View $track;
    public final View $container;
    public final float[] $values;
    public final View $startView;
    public final View $endView;
    public final OutlineTextView $label;

    public SeekTouchListener(View track, View container, float[] values, View startView, View endView, OutlineTextView label) {
        this.$track = track;
        this.$container = container;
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
        if (action != 0 && action != 2) {
            // Release the parent's touch interception once the gesture ends or is cancelled.
            if (action == 1 || action == 3) {
                ViewParent parent = this.$container.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            return true;
        }
        ViewParent parent2 = this.$container.getParent();
        if (parent2 != null) {
            // Without this, a scrolling parent could take over the drag and the picker would stop
            // receiving move events.
            parent2.requestDisallowInterceptTouchEvent(true);
        }
        float dx = CoroutineUtils.clamp(event.getX(), 0.0f, width);
        float dy = CoroutineUtils.clamp(event.getY(), 0.0f, height);
        float seek = width > 0.0f ? dx / width : 0.0f;
        float[] values = this.$values;
        // The x fraction goes into index 1 and the inverted y fraction into index 2; clamping
        // keeps both within 0 to 1, and a zero-sized track stores 0.
        values[1] = seek;
        values[2] = height > 0.0f ? 1.0f - (dy / height) : 0.0f;
        PlayerTrackDialogs.refreshColorPicker(this.$track, this.$startView, this.$endView, this.$label, values);
        return true;
    }
}
