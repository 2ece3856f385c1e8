/*
 * Scales a container attached to the left or right edge as a back gesture progresses. Horizontally
 * it grows when the swipe starts on its attached side and shrinks otherwise, pivoting on that
 * edge, while vertically it always shrinks. Children are pivoted on the parent's opposite edge and
 * counter-scaled so their content is not stretched.
 */
package app.backnav2;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.lordedex.app.R;

import com.google.android.material.animation.AnimationUtils;

public final class SideContainerBackAnimation extends BackAnimationSpec {
    public final float maxScaleXShrinkDistance;
    public final float maxScaleXGrowDistance;
    public final float maxScaleYDistance;

    public SideContainerBackAnimation(View view) {
        super(view);
        Resources resources = view.getResources();
        this.maxScaleXShrinkDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        this.maxScaleXGrowDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        this.maxScaleYDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }

    public final void updateProgress(float progress, boolean swipeFromLeft, int gravity) {
        float targetScaleXChange;
        float childPivotX;
        float interpolation = this.interpolator.getInterpolation(progress);
        View view = this.view;
        boolean grow = true;
        // Resolves START and END against the layout direction, then tests the LEFT bits. In a
        // left-to-right layout START counts as left; RIGHT (5) masked with 3 gives 1 and fails the
        // test.
        boolean leftGravity = (Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & 3) == 3;
        // The container grows when swiped from the side it is attached to, else it shrinks
        if (swipeFromLeft != leftGravity) {
            grow = false;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        float viewWidth = width;
        if (viewWidth <= 0.0f || height <= 0.0f) {
            return;
        }
        float shrinkFraction = this.maxScaleXShrinkDistance / viewWidth;
        float growFraction = this.maxScaleXGrowDistance / viewWidth;
        float scaleYFraction = this.maxScaleYDistance / height;
        // Pivot on the attached edge so that edge stays still while the width changes.
        view.setPivotX(leftGravity ? 0.0f : viewWidth);
        if (grow) {
            targetScaleXChange = growFraction;
        } else {
            targetScaleXChange = -shrinkFraction;
        }
        // With a fraction of 0.05 at full progress, growing gives scaleX 1.05 and shrinking gives
        // 0.95.
        float scaleXChange = AnimationUtils.lerp(0.0f, targetScaleXChange, interpolation);
        float scaleX = 1.0f + scaleXChange;
        view.setScaleX(scaleX);
        float scaleY = 1.0f - AnimationUtils.lerp(0.0f, scaleYFraction, interpolation);
        view.setScaleY(scaleY);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                View childAt = viewGroup.getChildAt(childIndex);
                // The pivot ends on the parent's far edge in child coordinates. For left gravity
                // with parent width 300 and a child from 20 to 280, it is 300 - 280 + 260 = 280,
                // which is parent x 300. For right gravity, -left is parent x 0.
                if (leftGravity) {
                    childPivotX = width - childAt.getRight();
                } else {
                    childPivotX = 0.0f;
                }
                if (leftGravity) {
                    childPivotX += childAt.getWidth();
                } else {
                    childPivotX = -childAt.getLeft();
                }
                childAt.setPivotX(childPivotX);
                childAt.setPivotY(-childAt.getTop());
                // When growing, scaleX 1.05 gives child scaleX 0.95, and with scaleY 0.9 the child
                // scaleY is 1.05 / 0.9 × 0.95 ≈ 1.108. When shrinking, the child keeps scaleX 1
                // and scaleY becomes scaleX / scaleY. A zero scaleY falls back to 1.
                float childScaleX = grow ? 1.0f - scaleXChange : 1.0f;
                float childScaleY = scaleY != 0.0f ? scaleX / scaleY * childScaleX : 1.0f;
                childAt.setScaleX(childScaleX);
                childAt.setScaleY(childScaleY);
            }
        }
    }
}
