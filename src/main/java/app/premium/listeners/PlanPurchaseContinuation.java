/*
 * Continuation object for completePayment. On resume it stores the incoming value in result, sets
 * the top bit of label, and calls completePayment with itself and null for the two leading
 * arguments. The public plan and order fields are not assigned in this class.
 */
package app.premium.listeners;

import com.lordedex.app.data.model.PaymentOrderData;
import com.lordedex.app.data.model.PaymentPlanData;
import com.lordedex.app.ui.premium.PremiumPackagesActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlanPurchaseContinuation extends ContinuationImpl {
    public PaymentPlanData plan;
    public PaymentOrderData order;
    public Object result;
    public int label;
    public final PremiumPackagesActivity activity;

    public PlanPurchaseContinuation(PremiumPackagesActivity activity, Continuation<Object> continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return PremiumPackagesActivity.completePayment(this.activity, null, null, this);
    }
}
