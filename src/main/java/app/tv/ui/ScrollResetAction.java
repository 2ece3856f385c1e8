/*
 * Scrolls a horizontal scroll view back to its start at (0, 0). Both type values do the same
 * thing.
 */
package app.tv.ui;

import android.widget.HorizontalScrollView;

public final class ScrollResetAction implements Runnable {
    public final int type;
    public final HorizontalScrollView scrollView;

    public ScrollResetAction(HorizontalScrollView scrollView, int type) {
        this.type = type;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.scrollView.scrollTo(0, 0);
                return;
            default:
                this.scrollView.scrollTo(0, 0);
                return;
        }
    }
}
