/*
 * Sets layoutInDisplayCutoutMode on the given window layout params to the given mode.
 */
package app.player.ui;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
}
