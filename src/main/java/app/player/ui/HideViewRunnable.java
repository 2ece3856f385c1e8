/*
 * Task that sets its view to GONE when run, which removes the view from layout; every kind does
 * the same, so posting the task with a delay hides the view later.
 */
package app.player.ui;

import android.view.View;

public final class HideViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public HideViewRunnable(View textView, int i) {
        this.kind = i;
        view = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                view.setVisibility(View.GONE);
                return;
            case 1:
                view.setVisibility(View.GONE);
                return;
            default:
                view.setVisibility(View.GONE);
                return;
        }
    }
}
