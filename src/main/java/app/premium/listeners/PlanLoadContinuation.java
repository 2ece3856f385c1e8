/*
 * Continuation object for refreshAccountStatus. On resume it stores the incoming value in result,
 * sets the top bit of label, and passes itself back into refreshAccountStatus, carrying result and
 * label with it.
 */
package app.premium.listeners;

import com.lordedex.app.ui.premium.PremiumPackagesActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlanLoadContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PremiumPackagesActivity activity;

    public PlanLoadContinuation(PremiumPackagesActivity activity, Continuation<Object> continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return PremiumPackagesActivity.refreshAccountStatus(this.activity, this);
    }
}
