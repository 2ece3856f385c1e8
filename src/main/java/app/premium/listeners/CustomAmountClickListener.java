/*
 * Checks a custom payment amount typed into a dialog and, if valid, starts payment for the plan.
 * The text is cut to its digits, parsed, and checked against the plan's minimum and maximum. A
 * failure is shown in errorView and focus goes back to the field. On success the amount is saved
 * for the plan, the dialog closes, the plans are drawn again and payment starts.
 */
package app.premium.listeners;

import android.app.Dialog;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import com.lordedex.app.R;
import com.lordedex.app.data.model.PaymentPlanData;
import com.lordedex.app.ui.premium.PremiumPackagesActivity;

import kotlin.text.StringsKt;

public final class CustomAmountClickListener implements android.view.View.OnClickListener {
    public final PremiumPackagesActivity activity;
    public final EditText amountInput;
    public final PaymentPlanData plan;
    public final TextView errorView;
    public final Dialog dialog;

    public CustomAmountClickListener(PremiumPackagesActivity activity, EditText amountInput, PaymentPlanData plan, TextView errorView, Dialog dialog) {
        this.activity = activity;
        this.amountInput = amountInput;
        this.plan = plan;
        this.errorView = errorView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View view) {
        String input;
        int min;
        Integer amount;
        String error;
        int max;
        int flags = PremiumPackagesActivity.defaultFlags;
        Editable text = this.amountInput.getText();
        if (text != null) {
            input = text.toString();
        } else {
            input = null;
        }
        if (input == null) {
            input = "";
        }
        // Keep only the digits of the entered text
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            if (i >= input.length()) {
                break;
            }
            char charAt = input.charAt(i);
            if (Character.isDigit(charAt)) {
                sb.append(charAt);
            }
            i++;
        }
        // For example, "1 500,00" becomes "150000": separators and decimal marks are dropped, not
        // rejected.
        String digits = sb.toString();
        if (!StringsKt.isBlank(digits)) {
            // Input with too many digits for a long parses to null. Values of 0 or above
            // Integer.MAX_VALUE are also turned into null. All of these show the empty-amount
            // error, not a range error.
            Long parsed = StringsKt.toLongOrNull(digits);
            if (parsed == null) {
                amount = null;
            } else {
                long longValue = parsed;
                if (longValue > 0 && longValue <= 2147483647L) {
                    amount = Integer.valueOf((int) longValue);
                } else {
                    amount = null;
                }
            }
        } else {
            amount = null;
        }
        if (amount == null) {
            error = this.activity.getString(R.string.premium_packages_custom_amount_error_empty);
        } else {
            min = PremiumPackagesActivity.minAmount(this.plan);
            max = PremiumPackagesActivity.maxAmount(this.plan);
            // Both bounds are inclusive: an amount equal to min or max passes.
            if (amount.intValue() < min) {
                error = this.activity.getString(R.string.premium_packages_custom_amount_error_min, this.activity.formatAmount(min));
            } else if (amount.intValue() > max) {
                error = this.activity.getString(R.string.premium_packages_custom_amount_error_max, this.activity.formatAmount(max));
            } else {
                error = null;
            }
        }
        if (error != null) {
            this.errorView.setText(error);
            // 0 is View.VISIBLE.
            this.errorView.setVisibility(0);
            this.amountInput.requestFocus();
            return;
        }
        if (amount != null) {
            // The amount is stored before the redraw and the payment start, so both calls run with
            // the new value in customAmounts.
            this.activity.customAmounts.put(this.plan.getId(), amount);
            this.dialog.dismiss();
            this.activity.renderPlans(this.activity.allPlans);
            this.activity.startPayment(this.plan);
        }
    }
}
