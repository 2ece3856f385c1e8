package app.player.ui;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerUiController controller;
    public final View viewToHide;
    public final View viewToShow;

    public ControlClickListener(PlayerUiController playerUiController, View view, View view2, int i) {
        this.kind = i;
        this.controller = playerUiController;
        this.viewToHide = view;
        this.viewToShow = view2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                d2.f0_2 player = this.controller.playerManager.player;
                if (player != null) {
                    // Order matters. Both I() checks run before Y(true), and the second check sees
                    // any change made by m.
                    if (player.I() == 4) {
                        player.m(5, 0L);
                    }
                    if (player.I() == 1) {
                        player.Q();
                    }
                    player.Y(true);
                    // Kind 0 swaps the views only when a player exists.
                    this.viewToHide.setVisibility(View.GONE);
                    View viewToShow = this.viewToShow;
                    if (viewToShow != null) {
                        viewToShow.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            default: {
                // Other kinds call Y(false) only when a player exists, but swap the views even
                // without one.
                d2.f0_2 player = this.controller.playerManager.player;
                if (player != null) {
                    player.Y(false);
                }
                this.viewToHide.setVisibility(View.GONE);
                View viewToShow = this.viewToShow;
                if (viewToShow != null) {
                    viewToShow.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }
}
