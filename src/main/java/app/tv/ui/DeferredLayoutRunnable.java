/*
 * Runs one of two deferred layout steps, picked by the constructor used: mode 0 sizes a video
 * card's score and status badges from the card's measured width, and mode 1 closes the player's
 * episode panel and moves the episode list back into the controls group. Both share three untyped
 * fields, which run casts back according to mode.
 */
package app.tv.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.binding.ItemVideoBinding;
import app.player.ui.PlayerUiController;
import com.google.android.material.card.MaterialCardView;

public final class DeferredLayoutRunnable implements Runnable {

    /**
     * 0 for the card task and 1 for the player task; the casts in run depend on it matching the
     * constructor that filled target and payload.
     */
    public final int mode;
    public final Object target;
    public final Object payload;
    /**
     * Pixel density in the card task, horizontal translation in the player task.
     */
    public final float offset;

    // VideoCardViewHolder constructor
    public DeferredLayoutRunnable(VideoCardViewHolder target, VideoAdapter adapter, TvOverlayProfile profile, float offset) {
        this.mode = 0;
        this.target = target;
        this.payload = profile;
        this.offset = offset;
    }

    // PlayerUiController constructor
    public DeferredLayoutRunnable(PlayerUiController controller, ConstraintLayout layout, float offset) {
        this.mode = 1;
        this.target = controller;
        this.payload = layout;
        this.offset = offset;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            // Caps the badge widths once the card has been measured
            final VideoCardViewHolder self = (VideoCardViewHolder) target;
            final TvOverlayProfile tvProfile = (TvOverlayProfile) payload;
            final float density = offset;

            ItemVideoBinding binding = self.getBinding();
            int cardWidth = ((MaterialCardView) binding.card).getWidth();
            // A width of 0 means the card has not been laid out yet, so the badges are left alone.
            if (cardWidth > 0) {
                float badgeMarginPx = tvProfile.badgeMarginDp * 2;
                // Each limit is the larger of a dp floor and a share of the card. With cardWidth
                // 400, density 2 and scoreMaxWidthDp 100, the score gets max(200, 232) = 232 px.
                // With badgeMarginDp 8 and statusMaxWidthDp 120, the status gets max(240, 400 -
                // 32) = 368 px.
                binding.scoreView.setMaxWidth(Math.max((int) (tvProfile.scoreMaxWidthDp * density), (int) (cardWidth * 0.58f)));
                ((TextView) binding.statusView).setMaxWidth(Math.max((int) (tvProfile.statusMaxWidthDp * density), cardWidth - (int) (badgeMarginPx * density)));
            }
        } else {
            // Moves the sync badge back into the controls group
            PlayerUiController controller = (PlayerUiController) this.target;
            View layout = (ConstraintLayout) this.payload;
            float density = this.offset;

            controller.binding.episodePanelScrim.setVisibility(View.GONE);
            layout.setTranslationX(density);

            View syncBadgeView = controller.binding.episodeList;
            if (syncBadgeView != null && controller.controlsGroup != null) {
                ViewParent parent = syncBadgeView.getParent();
                ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                // A list already inside controlsGroup is not moved again, so repeat runs leave it
                // in place.
                if (parentGroup != null && parentGroup != controller.controlsGroup) {
                    // The view is detached first because a ViewGroup refuses a child that still
                    // has a parent.
                    parentGroup.removeView(syncBadgeView);
                    int targetIndex = controller.tagRowIndex;
                    // Clamps the stored index to a valid slot: with 3 children, 5 appends at 3 and
                    // -1 inserts at 0.
                    int insertIndex = Math.min(Math.max(targetIndex, 0), controller.controlsGroup.getChildCount());
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    controller.controlsGroup.addView(syncBadgeView, insertIndex, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            controller.episodePanelVisible = false;
            controller.updateControlsVisibility();
        }
    }
}
