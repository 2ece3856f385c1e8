/*
 * Plain holder for four onboarding views that the caller finds and passes in; it does not
 * implement ViewBinding, so the root is read as a field, not through getRoot.
 */
package app.work2;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Views of activity_onboarding: the page pager, the row of page dots and the next button.
 */
public final class OnboardingBinding {
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final TextView btnNext;
    @NonNull
    public final LinearLayout layoutDots;
    @NonNull
    public final ViewPager2 viewPager;

    /**
     * Stores the given views unchanged and looks nothing up, so every argument must come from the
     * same inflated layout.
     */
    public OnboardingBinding(@NonNull ConstraintLayout root, @NonNull TextView btnNext,
            @NonNull LinearLayout layoutDots, @NonNull ViewPager2 viewPager) {
        this.root = root;
        this.btnNext = btnNext;
        this.layoutDots = layoutDots;
        this.viewPager = viewPager;
    }
}
