/*
 * Click listener that runs a PremiumPlanAction. kind selects a branch, but both branches call
 * invoke on the same action, so the value of kind never changes what a click does.
 */
package app.premium.listeners;

import app.account.PremiumPlanAction;
import com.lordedex.app.ui.premium.PremiumPackagesActivity;

public final class PremiumClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final PremiumPlanAction action;

    public PremiumClickListener(PremiumPlanAction premiumPlanAction, int i) {
        this.kind = i;
        this.action = premiumPlanAction;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                PremiumPlanAction premiumPlanAction = this.action;
                int flags = PremiumPackagesActivity.defaultFlags;
                premiumPlanAction.invoke();
                return;
            default:
                int defaultCaseFlags = PremiumPackagesActivity.defaultFlags;
                this.action.invoke();
                return;
        }
    }
}
