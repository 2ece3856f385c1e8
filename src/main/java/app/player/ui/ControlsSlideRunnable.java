/*
 * Runnable that moves a subtitle label and an optional SubtitleView vertically relative to a
 * header view. When hide is false, both views slide over 250 ms toward targets shifted up by the
 * header's height. When hide is true, running animations are cancelled and both views snap to the
 * controller's resting offsets. Every offset comes from fields and methods on the shared
 * PlayerUiController.
 */
package app.player.ui;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

import androidx.media3.ui.SubtitleView;

import com.lordedex.app.ui.widget.OutlineTextView;

public final class ControlsSlideRunnable implements Runnable {
    public final View $header;
    public final PlayerUiController this$0;
    public final boolean $hide;
    public final OutlineTextView $leftView;
    public final SubtitleView $rightView;

    public ControlsSlideRunnable(View header, PlayerUiController controller, boolean hide, OutlineTextView leftView, SubtitleView rightView) {
        this.$header = header;
        this.this$0 = controller;
        this.$hide = hide;
        this.$leftView = leftView;
        this.$rightView = rightView;
    }

    @Override
    public final void run() {
        // Negative offset of the header height plus 20 px; for example, a 100 px header gives
        // -120, and with subtitleOffsetY at 30 the left target becomes -90.
        float hideY = -(this.$header.getHeight() + 20.0f);
        float leftTarget = this.this$0.subtitleOffsetY + hideY;
        float subtitleOffset = this.this$0.computeSubtitleOffset();
        float rightTarget = hideY + subtitleOffset;
        if (!this.$hide) {
            this.$leftView.animate().translationY(leftTarget).setDuration(250L).setInterpolator(new DecelerateInterpolator()).start();
            // With subtitlesComplex set, the SubtitleView ignores the header shift and goes to
            // subtitleOffsetY alone.
            float rightTarget2 = this.this$0.subtitlesComplex ? this.this$0.subtitleOffsetY : rightTarget;
            SubtitleView subtitleView = this.$rightView;
            if (subtitleView != null) {
                ViewPropertyAnimator animator = subtitleView.animate();
                if (animator != null) {
                    ViewPropertyAnimator moved = animator.translationY(rightTarget2);
                    if (moved != null) {
                        ViewPropertyAnimator timed = moved.setDuration(250L);
                        if (timed != null) {
                            timed.start();
                        }
                    }
                }
                return;
            }
            return;
        }
        // Cancelling first stops an animation still in flight from overwriting the translations
        // set just below.
        this.$leftView.animate().cancel();
        SubtitleView subtitleView2 = this.$rightView;
        if (subtitleView2 != null) {
            ViewPropertyAnimator animator = subtitleView2.animate();
            if (animator != null) {
                animator.cancel();
            }
        }
        // The left view rests at subtitleOffsetY while the SubtitleView rests at
        // computeSubtitleOffset, so the two resting positions can differ.
        this.$leftView.setTranslationY(this.this$0.subtitleOffsetY);
        if (this.$rightView != null) {
            this.$rightView.setTranslationY(subtitleOffset);
        }
    }
}
