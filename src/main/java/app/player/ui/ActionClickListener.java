/*
 * Click listener that runs its PlayerUiAction on each click by calling invoke; the stored kind
 * code is switched on, yet every value reaches the same invoke call.
 */
package app.player.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int $kind;
    public final PlayerUiAction $action;

    public ActionClickListener(PlayerUiAction action, int i) {
        this.$kind = i;
        this.$action = action;
    }

    @Override
    public final void onClick(View view) {
        switch ($kind) {
            case 0:
                this.$action.invoke();
                return;

            default:
                this.$action.invoke();
                return;
        }
    }
}
