/*
 * Click handler for play and pause controls. Kind 0 resumes playback through the controller's
 * ExoPlayer; other kinds pause it. Both then hide one view and show the other if one is given.
 */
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
                androidx.media3.exoplayer.ExoPlayer player = this.controller.playerManager.getPlayer();
                // With no player, kind 0 does nothing at all and leaves both views as they are.
                if (player != null) {
                    // Order matters. Both state checks run before setPlayWhenReady(true), and the second check
                    // sees any change made by the seek.
                    if (player.getPlaybackState() == 4) {
                        // State 4 is Player.STATE_ENDED; seeking to the start lets playback begin
                        // again instead of staying at the end.
                        player.seekTo(0L);
                    }
                    if (player.getPlaybackState() == 1) {
                        // State 1 is Player.STATE_IDLE, in which the player must be prepared
                        // before it can load and play media.
                        player.prepare();
                    }
                    player.setPlayWhenReady(true);
                    this.viewToHide.setVisibility(View.GONE);
                    View viewToShow = this.viewToShow;
                    // viewToShow may be null, and then only the hide takes place.
                    if (viewToShow != null) {
                        viewToShow.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            default: {
                // Other kinds pause only when a player exists, but swap the views even
                // without one.
                androidx.media3.exoplayer.ExoPlayer player = this.controller.playerManager.getPlayer();
                if (player != null) {
                    player.setPlayWhenReady(false);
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
