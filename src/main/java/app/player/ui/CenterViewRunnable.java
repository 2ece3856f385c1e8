/*
 * Places a cursor view over a panel at the point given by a shared three-float hsv array, using
 * the panel's current size. Every kind does the same.
 */
package app.player.ui;

import android.view.View;

public final class CenterViewRunnable implements Runnable {
    public final int kind;
    public final View panel;
    public final float[] hsv;
    public final View cursor;

    public CenterViewRunnable(View view, float[] fArr, View view2, int i) {
        this.kind = i;
        this.panel = view;
        this.hsv = fArr;
        this.cursor = view2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                View panel = this.panel;
                float width = panel.getWidth();
                float height = panel.getHeight();
                // If the panel's width or height is zero or less, there is no usable position, so
                // the cursor stays where it is.
                if (!(width <= 0.0F) && !(height <= 0.0F)) {
                    // Centres the cursor on hsv[1] horizontally and 1 - hsv[2] vertically.
                    float[] hsv = this.hsv;
                    float x = hsv[1] * width;
                    float y = (1.0F - hsv[2]) * height;
                    View cursor = this.cursor;
                    // Half the cursor's size is subtracted so that its centre, not its corner,
                    // lands on the point. For example, a panel of 300 by 200 with hsv[1] 0.5 and
                    // hsv[2] 0.25 gives x 150 and y 150, and a 20 by 20 cursor is then translated
                    // by 140 and 140.
                    cursor.setTranslationX(x - cursor.getWidth() / 2.0F);
                    cursor.setTranslationY(y - cursor.getHeight() / 2.0F);
                }
                return;
            }
            default: {
                View panel = this.panel;
                float width = panel.getWidth();
                float height = panel.getHeight();
                if (!(width <= 0.0F) && !(height <= 0.0F)) {
                    float[] hsv = this.hsv;
                    float x = hsv[1] * width;
                    float y = (1.0F - hsv[2]) * height;
                    View cursor = this.cursor;
                    cursor.setTranslationX(x - cursor.getWidth() / 2.0F);
                    cursor.setTranslationY(y - cursor.getHeight() / 2.0F);
                }
                return;
            }
        }
    }
}
