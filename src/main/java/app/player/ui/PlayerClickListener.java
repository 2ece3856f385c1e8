/*
 * Click listener whose kind code picks one episode panel or subtitle sync action on a shared
 * PlayerUiController. Kind 0 toggles the episode panel; it opens the panel by moving the episode
 * list into the panel host and sliding the panel in. Kinds 1 and 2 close the panel. Kinds 3 to 6
 * shift the subtitle sync value by fixed steps, and 7 resets it. Any other kind closes the sync
 * panel. All state lives on the controller; the listener keeps none of its own.
 */
package app.player.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class PlayerClickListener implements View.OnClickListener {
    public final int $kind;
    public final PlayerUiController this$0;

    public PlayerClickListener(PlayerUiController controller, int i) {
        this.$kind = i;
        this.this$0 = controller;
    }

    @Override
    public final void onClick(View view) {
        switch ($kind) {
            case 0:
                PlayerUiController controller = this.this$0;
                // Panel toggling is ignored on TV, outside fullscreen and while the controller is
                // locked.
                if (controller.isTv || !controller.isFullscreen || controller.isLocked) {
                    return;
                }
                if (!controller.episodePanelVisible) {
                    if (!controller.isTv && controller.isFullscreen && !controller.episodePanelVisible && !controller.isLocked) {
                        TextView viewTitle = controller.binding.episodePanelTitle;
                        View viewSources = controller.binding.episodePanel;
                        if (viewSources != null) {
                            // The subtitle sync panel is hidden before this panel opens.
                            controller.hideSubtitleSync(true, false);
                            View viewTagRow = controller.binding.episodeList;
                            if (viewTagRow != null) {
                                ViewGroup frame = controller.binding.episodePanelListHost;
                                if (frame != null) {
                                    // Move the tag row into the player frame, remembering where it came from.
                                    ViewParent parent = viewTagRow.getParent();
                                    ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                                    // Skipped when the list has no parent group or already sits in
                                    // the host, so repeated opens neither move it again nor
                                    // overwrite the saved parent and index.
                                    if (group != null && group != frame) {
                                        controller.controlsGroup = group;
                                        controller.tagRowIndex = group.indexOfChild(viewTagRow);
                                        group.removeView(viewTagRow);
                                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full host
                                        // width, and height fitted to the list's content.
                                        frame.addView(viewTagRow, new FrameLayout.LayoutParams(-1, -2));
                                    }
                                }
                            }
                            viewTitle.setText(controller.binding.seasonLabel.getText());
                            if (controller.binding.episodePanelScrim != null) controller.binding.episodePanelScrim.setVisibility(View.VISIBLE);
                            viewSources.setVisibility(View.VISIBLE);
                            // Cancels any running slide on the panel so it cannot fight the
                            // slide-in set up below.
                            viewSources.animate().cancel();
                            // Before layout the width is 0, so the slide distance falls back to
                            // 280 dp; at density 2.0 the panel starts 560 px to the right.
                            Integer panelWidth = Integer.valueOf(viewSources.getWidth());
                            if (panelWidth.intValue() <= 0) {
                                panelWidth = null;
                            }
                            float i = panelWidth != null ? panelWidth.intValue() : controller.activity.getResources().getDisplayMetrics().density * 280;
                            // The panel starts that distance to the right and slides to x 0 over
                            // 220 ms.
                            viewSources.setTranslationX(i);
                            viewSources.animate().translationX(0.0f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
                            // Records the open state, hides the player's own controls and lets the
                            // controller recompute which controls show.
                            controller.episodePanelVisible = true;
                            controller.binding.playerView.hideController();
                            controller.updateControlsVisibility();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // A tap while the panel is already open closes it instead.
                controller.hideEpisodePanel(false);
                return;

            case 1:
                this.this$0.hideEpisodePanel(false);
                return;

            case 2:
                this.this$0.hideEpisodePanel(false);
                return;

            case 3:
                PlayerUiController controller2 = this.this$0;
                // Kinds 3 to 6 add 500, 100, -100 and -500 to the sync value with no bound; from
                // 0, a +500 tap and then a -100 tap give 400, and the value can go negative.
                int value = controller2.subtitleSyncValue + 500;
                controller2.subtitleSyncValue = value;
                controller2.updateSyncLabel(value);
                // When isSubtitleSyncActive is true, the current cue is redrawn; otherwise the new
                // value is handed to the onSubtitleSyncChanged callback.
                if (controller2.isSubtitleSyncActive()) {
                    controller2.updateSubtitleCue();
                    return;
                } else {
                    controller2.onSubtitleSyncChanged.invoke(value);
                    return;
                }

            case 4:
                PlayerUiController controller3 = this.this$0;
                int value2 = controller3.subtitleSyncValue + 100;
                controller3.subtitleSyncValue = value2;
                controller3.updateSyncLabel(value2);
                if (controller3.isSubtitleSyncActive()) {
                    controller3.updateSubtitleCue();
                    return;
                } else {
                    controller3.onSubtitleSyncChanged.invoke(value2);
                    return;
                }

            case 5:
                PlayerUiController controller4 = this.this$0;
                int value3 = controller4.subtitleSyncValue - 100;
                controller4.subtitleSyncValue = value3;
                controller4.updateSyncLabel(value3);
                if (controller4.isSubtitleSyncActive()) {
                    controller4.updateSubtitleCue();
                    return;
                } else {
                    controller4.onSubtitleSyncChanged.invoke(value3);
                    return;
                }

            case 6:
                PlayerUiController controller5 = this.this$0;
                int value4 = controller5.subtitleSyncValue - 500;
                controller5.subtitleSyncValue = value4;
                controller5.updateSyncLabel(value4);
                if (controller5.isSubtitleSyncActive()) {
                    controller5.updateSubtitleCue();
                    return;
                } else {
                    controller5.onSubtitleSyncChanged.invoke(value4);
                    return;
                }

            case 7:
                PlayerUiController controller6 = this.this$0;
                // Resets the value to zero and reports it the same way as the step buttons.
                controller6.subtitleSyncValue = 0;
                controller6.updateSyncLabel(0);
                if (controller6.isSubtitleSyncActive()) {
                    controller6.updateSubtitleCue();
                    return;
                } else {
                    controller6.onSubtitleSyncChanged.invoke(0);
                    return;
                }

            default:
                // Any other kind closes the sync panel, passing false and true to
                // hideSubtitleSync.
                this.this$0.hideSubtitleSync(false, true);
                return;
        }
    }
}
