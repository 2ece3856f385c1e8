package app.player.ui;

import android.content.pm.ActivityInfo;

import androidx.media3.ui.PlayerView;

/**
 * Holds the controller for both PlayerView listeners: the controller bar's visibility and its
 * fullscreen button.
 */
public final class ControllerCallbacks implements PlayerView.ControllerVisibilityListener, PlayerView.FullscreenButtonClickListener {
    public final PlayerUiController controller;

    public ControllerCallbacks(PlayerUiController playerUiController) {
        this.controller = playerUiController;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Subtitles follow the bar (they are lifted above it on TV), so their style and offset are
        // refreshed. While locked the controller is hidden again right away.
        controller.scheduleStatusRefresh();
        if (visibility == android.view.View.VISIBLE && controller.isLocked) {
            controller.binding.playerView.post(new PlayerUiTask(controller, 10));
        }
    }

    @Override
    public void onFullscreenButtonClick(boolean isFullScreen) {
        controller.activity.setRequestedOrientation(isFullScreen
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        controller.setFullscreen(isFullScreen);
    }
}
