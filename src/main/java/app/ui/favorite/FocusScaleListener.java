/*
 * Reacts to a view gaining or losing focus in one of several styles, chosen by an int at
 * construction. The scaling styles enlarge the view and raise its elevation with a 200 ms
 * animation, and on focus loss return it to scale 1 and elevation 0. The other styles only copy
 * the focus state into the view's selected state.
 */
package app.ui.favorite;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final int style;

    public FocusScaleListener(int style) {
        this.style = style;
    }

    /**
     * Defaults to style 0.
     */
    public FocusScaleListener() {
        this(0);
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // Styles 0 and 2 scale to 1.06 with elevation 10, style 1 to 1.05 with 10, and style 4 to
        // 1.05 with 8; style 3 and any unlisted value set selected and redraw.
        switch (this.style) {
            case 0:
                if (hasFocus) {
                    view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(200L).start();
                    // setZ takes effect at once while the scale animates, so the focused view
                    // draws above its neighbours straight away.
                    view.setZ(10.0f);
                    return;
                }
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200L).start();
                view.setZ(0.0f);
                return;
            case 1:
                if (hasFocus) {
                    view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200L).start();
                    view.setZ(10.0f);
                    return;
                }
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200L).start();
                view.setZ(0.0f);
                return;
            case 2:
                if (hasFocus) {
                    view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(200L).start();
                    view.setZ(10.0f);
                    return;
                }
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200L).start();
                view.setZ(0.0f);
                return;
            case 3:
                // invalidate makes the view redraw with its new selected state.
                view.setSelected(hasFocus);
                view.invalidate();
                return;
            case 4:
                if (hasFocus) {
                    view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200L).start();
                    view.setZ(8.0f);
                    return;
                }
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200L).start();
                view.setZ(0.0f);
                return;
            default:
                view.setSelected(hasFocus);
                view.invalidate();
                return;
        }
    }
}
