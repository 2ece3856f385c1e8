/*
 * Base for back-gesture animations of one view. On construction it resolves from the view's theme
 * an easing interpolator and three durations. When the theme lacks an attribute, it falls back to
 * a cubic curve with control points (0,0) and (0,1), and to 300, 150 and 100 ms.
 */
package app.backnav2;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import app.backnav.BackEventCompat;
import com.lordedex.app.R;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.google.android.material.motion.MotionUtils;

public abstract class BackAnimationSpec {
    /**
     * Public and mutable; nothing in this class assigns it, so it stays null until other code sets
     * it.
     */
    public BackEventCompat backEvent;
    public final TimeInterpolator interpolator;
    public final int mediumDuration;
    public final int shortDuration2;
    public final int shortDuration3;
    public final View view;

    public BackAnimationSpec(View view) {
        this.view = view;
        Context context = view.getContext();
        this.interpolator = MotionUtils.resolveThemeInterpolator(context, R.attr.motionEasingStandardDecelerateInterpolator, PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f));
        this.mediumDuration = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationMedium2, 300);
        this.shortDuration3 = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort3, 150);
        this.shortDuration2 = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort2, 100);
    }
}
