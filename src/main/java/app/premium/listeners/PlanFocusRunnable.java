/*
 * Moves focus to a plan card inside a container. It looks up the card for planId, falls back to
 * the view with id cardPremiumPlan, and requests focus on whichever it finds. The activity
 * constructor argument is not stored.
 */
package app.premium.listeners;

import android.view.View;
import android.view.ViewGroup;

import com.lordedex.app.R;
import com.lordedex.app.ui.premium.PremiumPackagesActivity;

public final class PlanFocusRunnable implements java.lang.Runnable {
    public final int kind;
    public final java.lang.String planId;
    public final android.view.ViewGroup container;

    public PlanFocusRunnable(java.lang.String planId, android.view.ViewGroup container, com.lordedex.app.ui.premium.PremiumPackagesActivity activity, int i) {
        this.kind = i;
        this.planId = planId;
        this.container = container;
    }

    @Override
    public final void run() {
        // case 0 and default run the same steps, so every value of kind gives the same result.
        switch (this.kind) {
            case 0: {
                ViewGroup viewGroup = this.container;
                String id = this.planId;
                int flags = PremiumPackagesActivity.defaultFlags;
                View view = null;
                // Fall back to the default plan card when no matching card is found
                View planCard = id != null ? PremiumPackagesActivity.findPlanCard(viewGroup, id) : null;
                // A null planId skips the lookup and goes straight to the fallback. If neither
                // view exists, focus is left unchanged.
                if (planCard == null) {
                    planCard = viewGroup.findViewById(R.id.cardPremiumPlan);
                }
                if (planCard != null) {
                    view = planCard;
                }
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
            }
            default: {
                ViewGroup viewGroup = this.container;
                String id = this.planId;
                int flags = PremiumPackagesActivity.defaultFlags;
                View view = null;
                View planCard = id != null ? PremiumPackagesActivity.findPlanCard(viewGroup, id) : null;
                if (planCard == null) {
                    planCard = viewGroup.findViewById(R.id.cardPremiumPlan);
                }
                if (planCard != null) {
                    view = planCard;
                }
                if (view != null) {
                    view.requestFocus();
                    return;
                }
                return;
            }
        }
    }
}
