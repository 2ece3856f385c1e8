/*
 * Focus handler for player controls. Kinds 0 and 1 restart the TV control bar's auto-hide timer
 * when a view gains focus and then reset the view's scale. Other kinds enlarge a focused view, but
 * only on TV.
 */
package app.player.ui;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final int kind;
    public final PlayerUiController controller;

    public FocusScaleListener(PlayerUiController playerUiController, int i) {
        this.kind = i;
        this.controller = playerUiController;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (this.kind) {
            case 0: {
                PlayerUiController controller = this.controller;
                databinding.ActivityPlayerBinding binding = controller.binding;
                if (z) {
                    Runnable hideTask = controller.tvControlsHideRunnable;
                    // Removing the pending task before posting it again keeps just one hide task
                    // queued, so each new focus pushes the hide back by the full
                    // tvControlsHideDelayMs.
                    binding.tvControlBar.removeCallbacks(hideTask);
                    binding.tvControlBar.postDelayed(hideTask, controller.tvControlsHideDelayMs);
                }
                // On both gain and loss, any running animation is cancelled and the scale is reset
                // to 1, so no half-finished scale is left.
                view.animate().cancel();
                view.setScaleX(1.0F);
                view.setScaleY(1.0F);
                return;
            }
            case 1: {
                PlayerUiController controller = this.controller;
                databinding.ActivityPlayerBinding binding = controller.binding;
                if (z) {
                    Runnable hideTask = controller.tvControlsHideRunnable;
                    binding.tvControlBar.removeCallbacks(hideTask);
                    binding.tvControlBar.postDelayed(hideTask, controller.tvControlsHideDelayMs);
                }
                view.animate().cancel();
                view.setScaleX(1.0F);
                view.setScaleY(1.0F);
                return;
            }
            default:
                if (this.controller.isTv) {
                    // Gaining focus scales the view to 1.1 and losing it returns it to 1.0; when
                    // not on TV the scale is never touched.
                    view.setScaleX(z ? 1.1F : 1.0F);
                    view.setScaleY(z ? 1.1F : 1.0F);
                }
                return;
        }
    }
}
