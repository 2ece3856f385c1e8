package app.premium.listeners;

import com.lordedex.app.ui.premium.PremiumPackagesActivity;

import ib.c_2;

/**
 * On resume it stores the result, sets label's top bit and re-enters refreshAccountStatus with
 * this object.
 */
public final class PlanLoadContinuation extends c_2 {
    public Object result;
    public int label;
    public final PremiumPackagesActivity activity;

    public PlanLoadContinuation(PremiumPackagesActivity activity, c_2 continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object d(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return PremiumPackagesActivity.refreshAccountStatus(this.activity, this);
    }
}
