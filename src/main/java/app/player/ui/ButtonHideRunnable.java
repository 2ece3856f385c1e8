/*
 * Posted task tied to a player UI controller and one button. Kind 0 hides the button unless the
 * controller's unlockButtonVisible flag is set; other kinds start the button's rotation.
 */
package app.player.ui;

import android.view.View;
import android.widget.ImageButton;

public final class ButtonHideRunnable implements Runnable {
    public final int kind;
    public final PlayerUiController controller;
    public final ImageButton button;

    public ButtonHideRunnable(PlayerUiController playerUiController, ImageButton imageButton, int i) {
        this.kind = i;
        controller = playerUiController;
        button = imageButton;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The flag is read when the task runs, not when it is posted, so setting it in
                // between keeps the button shown.
                if (!controller.unlockButtonVisible) {
                    button.setVisibility(View.GONE);
                }
                return;
            default:
                // Other kinds start the auto-next button's spin (phone controller).
                controller.startRotation(button, false);
                return;
        }
    }
}
