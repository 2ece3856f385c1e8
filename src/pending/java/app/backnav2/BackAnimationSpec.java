package app.backnav2;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import app.backnav.b_2;
import com.lordedex.app.R;

import pc.l_2;
import t0.a_2;

/**
 * Reads easing and durations from the view's theme once, in the constructor. The fields are final,
 * so a later theme change does not reach an existing instance.
 */
public abstract class BackAnimationSpec {
    public b_2 backEvent;
    public final TimeInterpolator interpolator;
    public final int mediumDuration;
    public final int shortDuration2;
    public final int shortDuration3;
    public final View view;

    public BackAnimationSpec(View view) {
        this.view = view;
        Context context = view.getContext();
        this.interpolator = l_2.O(context, R.attr.motionEasingStandardDecelerateInterpolator, a_2.b(0.0f, 0.0f, 0.0f, 1.0f));
        this.mediumDuration = l_2.N(context, R.attr.motionDurationMedium2, 300);
        this.shortDuration3 = l_2.N(context, R.attr.motionDurationShort3, 150);
        this.shortDuration2 = l_2.N(context, R.attr.motionDurationShort2, 100);
    }
}
