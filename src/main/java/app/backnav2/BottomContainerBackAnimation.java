/*
 * Shrinks a bottom-attached container while a back gesture progresses and builds an animator that
 * returns it to full size. updateProgress scales the view about its bottom edge by at most the two
 * resource distances and counter-scales its children. createRestoreAnimator animates those same
 * scale properties back to 1.
 */
package app.backnav2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.lordedex.app.R;
import com.google.android.material.animation.AnimationUtils;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public final class BottomContainerBackAnimation extends BackAnimationSpec {
    public final float maxScaleXDistance;
    public final float maxScaleYDistance;

    public BottomContainerBackAnimation(View view) {
        super(view);
        Resources resources = view.getResources();
        this.maxScaleXDistance = resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_x_distance);
        this.maxScaleYDistance = resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_y_distance);
    }

    /**
     * The reduction is a share of the view's size. With a 20px distance on a 400px-wide view, full
     * interpolated progress gives scaleX 1 - 0.05 = 0.95.
     */
    public final void updateProgress(float progress) {
        float interpolation = this.interpolator.getInterpolation(progress);
        View view = this.view;
        float width = view.getWidth();
        float height = view.getHeight();
        // Skips views that have no size yet, which also keeps the divisions below from dividing by
        // zero.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        float maxScaleXFraction = this.maxScaleXDistance / width;
        float maxScaleYFraction = this.maxScaleYDistance / height;
        float scaleXReduction = AnimationUtils.lerp(0.0f, maxScaleXFraction, interpolation);
        float scaleYReduction = AnimationUtils.lerp(0.0f, maxScaleYFraction, interpolation);
        float scaleX = 1.0f - scaleXReduction;
        float scaleY = 1.0f - scaleYReduction;
        view.setScaleX(scaleX);
        // The pivot on the bottom edge keeps the bottom fixed while the top moves down.
        view.setPivotY(height);
        view.setScaleY(scaleY);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Counter-scale children vertically so their content keeps its aspect ratio
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                // The child's pivot is the parent's top edge in child coordinates. With scaleX
                // 0.95 and scaleY 0.9, the child gets scaleY 1.0556, so its net vertical scale 0.9
                // × 1.0556 = 0.95 matches its horizontal one.
                childAt.setPivotY(-childAt.getTop());
                childAt.setScaleY(scaleY != 0.0f ? scaleX / scaleY : 1.0f);
            }
        }
    }

    public final AnimatorSet createRestoreAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        View view = this.view;
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f));
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // updateProgress changed only scaleY on children, so only that is reset here; pivots
            // stay as updateProgress left them.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                animatorSet.playTogether(ObjectAnimator.ofFloat(viewGroup.getChildAt(i), View.SCALE_Y, 1.0f));
            }
        }
        // No duration is set on the set here.
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        return animatorSet;
    }
}
