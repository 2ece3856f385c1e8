/*
 * Computes the height of the dialog's scroll view from the screen height and the measured heights
 * of the title and header, then applies that height. It reads getHeight values, so it must run
 * after layout, which is why DialogSizeListener posts it to the scroll view.
 */
package app.auth;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

// Sizes the scroll view so the dialog fits on screen, keeping at least 200dp.
public final class DialogHeightAdjuster implements Runnable {
    public final DisplayMetrics metrics;
    public final TextView titleView;
    public final LinearLayout headerLayout;
    public final LinearLayout contentLayout;
    public final NestedScrollView scrollView;

    public DialogHeightAdjuster(DisplayMetrics metrics, LinearLayout headerLayout,
        LinearLayout contentLayout, TextView titleView, NestedScrollView scrollView) {
        this.metrics = metrics;
        this.titleView = titleView;
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        float density = this.metrics.density;
        // The dialog may take up to 88% of the screen height.
        int maxDialogHeight = (int) (this.metrics.heightPixels * 0.88f);
        int headerHeight = this.titleView.getHeight() + this.headerLayout.getHeight();
        // Adds 88dp of fixed space to the measured title and header heights.
        int chrome = headerHeight + (int) (88 * density);
        int availHeight = maxDialogHeight - chrome;
        int minH = (int) (200 * density);
        // Example with density 2, a 2000px screen and a 300px header: the maximum is 1760, the
        // chrome is 300 + 176 = 476, and the space left is 1284, which is above the 400px floor.
        if (availHeight < minH) availHeight = minH;
        int contentH = this.contentLayout.getHeight();
        // The view shrinks to fit short content but never grows past the available space. With
        // 1500px of content in the example, the height is 1284.
        int viewH = Math.min(contentH, availHeight);
        ViewGroup.LayoutParams lp = this.scrollView.getLayoutParams();
        lp.height = viewH;
        this.scrollView.setLayoutParams(lp);
    }
}
