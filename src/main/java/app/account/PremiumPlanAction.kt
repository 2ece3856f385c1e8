/*
 * Wraps one of two premium actions as a no-argument function, with kind deciding how first and
 * second are cast. Kind 0 posts an ActionRunnable onto an account fragment's root view. Any other
 * kind handles a tap on a plan in the premium packages screen.
 */
package app.account

import android.view.View
import android.widget.Toast
import app.playback.AppPreferences
import com.lordedex.app.R
import com.lordedex.app.data.model.PaymentPlanData
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import c2.ActionRunnable

/**
 * first and second are cast per kind without checks, so a mismatched pair throws
 * ClassCastException when the function is invoked.
 */
class PremiumPlanAction(private val kind: Int, private val first: Any, private val second: Any, private val flag: Boolean) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val fragment = first as AccountFragment
                val prefs = second as AppPreferences
                // Once the fragment's binding is null, the post is skipped.
                val binding = fragment.binding ?: return
                binding.root.post(ActionRunnable(1, fragment, prefs, flag))
            }
            else -> {
                val activity = first as PremiumPackagesActivity
                val plan = second as PaymentPlanData
                // Tapping the plan whose id matches activePlanId while the plan list is visible
                // only scrolls back to the plans.
                if (activity.activePlanId == plan.id && activity.binding.planContainer.visibility == View.VISIBLE) {
                    activity.scrollToPlans()
                    return
                }
                // flag stops the flow: a toast naming the plan is shown and no payment starts.
                if (flag) {
                    Toast.makeText(activity, activity.getString(R.string.premium_packages_plan_already_active_message, plan.name), Toast.LENGTH_SHORT).show()
                    return
                }
                activity.selectedPlanId = plan.id
                activity.renderPlans(activity.allPlans)
                // Only the exact, case-sensitive string "custom" takes the custom-amount path, and
                // every other mode goes to startPayment.
                if (plan.amountMode == "custom") {
                    activity.startCustomPayment(plan)
                } else {
                    activity.startPayment(plan)
                }
            }
        }
    }
}
