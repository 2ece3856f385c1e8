/*
 * On show, posts a DialogHeightAdjuster to the scroll view, so that the height is computed after
 * the dialog's first layout pass has set the view sizes.
 */
package app.auth;

import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

/**
 * Resizes the scroll view once the dialog is shown.
 */
public final class DialogSizeListener implements DialogInterface.OnShowListener {
    public final DisplayMetrics metrics;
    public final TextView titleView;
    public final NestedScrollView scrollView;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;

    public DialogSizeListener(DisplayMetrics metrics, LinearLayout topLayout,
            LinearLayout bottomLayout, TextView titleView, NestedScrollView scrollView) {
        this.metrics = metrics;
        this.titleView = titleView;
        this.scrollView = scrollView;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        NestedScrollView scrollView = this.scrollView;
        // A null scroll view means there is nothing to resize, so the listener does nothing.
        if (scrollView == null) return;

        // bottomLayout goes into the adjuster's header slot, so its height counts against the
        // available space. topLayout goes into the content slot, and its height caps the scroll
        // view.
        scrollView.post(new DialogHeightAdjuster(this.metrics, this.bottomLayout, this.topLayout,
                this.titleView, scrollView));
    }
}
