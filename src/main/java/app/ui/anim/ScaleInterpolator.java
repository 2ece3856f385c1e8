/*
 * Maps progress f from 0..1 linearly onto 0.4..1.0 and ignores f2; for example, f = 0.5 gives 0.7.
 */
package app.ui.anim;

import app.playback2.StubComponent;

import com.google.android.material.math.MathUtils;

public final class ScaleInterpolator extends StubComponent {
    @Override
    public final float computeScale(float f, float f2) {
        return MathUtils.lerp(0.4f, 1.0f, f);
    }

    public ScaleInterpolator(int i) {
        super(i);
    }
}
