/*
 * Runnable that has its PlayerUiController fit the video to a given frame view; kind 0 calls
 * fitVideoToFrame with true and any other kind calls it with false.
 */
package app.player.ui;

import android.view.View;

public final class ViewVisibilityRunnable implements Runnable {
    public final int $kind;
    public final PlayerUiController this$0;
    public final View $view;

    public ViewVisibilityRunnable(PlayerUiController controller, View view, int i) {
        this.$kind = i;
        this.this$0 = controller;
        this.$view = view;
    }

    @Override
    public final void run() {
        // Only kind 0 passes true; every other value, negative ones included, passes false.
        switch ($kind) {
            case 0:
                PlayerUiController controller = this.this$0;
                View folderView = this.$view;
                controller.fitVideoToFrame(folderView, true);
                return;

            default:
                PlayerUiController controller2 = this.this$0;
                View folderView2 = this.$view;
                controller2.fitVideoToFrame(folderView2, false);
                return;
        }
    }
}
