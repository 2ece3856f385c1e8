package app.player.ui;

/**
 * Declares no methods of its own. It only holds the controller for both interfaces.
 */
public final class ControllerCallbacks implements g4.b0_2, g4.c0_2 {
    public final PlayerUiController controller;

    public ControllerCallbacks(PlayerUiController playerUiController) {
        this.controller = playerUiController;
    }
}
