/*
 * Lists the backend's payment plans as cards, runs the order of a chosen plan, and shows the order
 * on a payment panel until it is paid, expires or is left. onCreate launches loadPlans in
 * lifecycleScope; loadPlans fetches the plans, then the entitlement and account status, and only
 * then renders, so the card of the entitled plan can carry its badge. Card clicks go to
 * PremiumClickListener; startPayment and startCustomPayment hand orders to
 * ActivityCoroutine.orderPlan and CustomAmountClickListener, which work on this activity's public
 * fields. paymentState decides whether the plan picker or the payment panel is visible, and the
 * countdown and poll jobs are cancelled whenever the panel is left.
 */
package com.lordedex.app.ui.premium

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.account.PremiumPlanAction
import app.auth.findActiveEntitlement
import app.auth.storeAccountStatus
import app.auth.storeEntitlement
import app.download.AccountCoroutine
import app.download.ApiFailure
import app.download.ApiSuccess
import app.download.AuthSuccess
import app.download.ServerApiRepository
import app.playback.AppPreferences
import app.premium.listeners.CustomAmountClickListener
import app.premium.listeners.DialogFocusListener
import app.premium.listeners.PaymentState
import app.premium.listeners.PlanFocusRunnable
import app.premium.listeners.PremiumClickListener
import app.ui.coroutines.ActivityCoroutine
import app.work2.ApiClientHolder
import com.google.android.material.card.MaterialCardView
import com.lordedex.app.R
import com.lordedex.app.binding.ActivityPremiumPackagesBinding
import com.lordedex.app.data.model.AuthAccountStatusData
import com.lordedex.app.data.model.PaymentOrderData
import com.lordedex.app.data.model.PaymentPlanData
import com.lordedex.app.data.model.PaymentPlansResponseData
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Premium / support packages: lists the backend's payment plans, creates a QRIS order for the
 * chosen plan and shows it until the backend reports it paid. Access itself is granted by the
 * backend only; this screen reads and caches what the backend says.
 */
open class PremiumPackagesActivity : AppCompatActivity() {

    /**
     * Set in onCreate before anything reads it; reading it earlier throws, because it is lateinit.
     */
    lateinit var binding: ActivityPremiumPackagesBinding
    /**
     * Must be set before loadPlans runs, since loadEntitlements and isTvMode both read it.
     */
    lateinit var preferenceManager: AppPreferences
    /**
     * Serves the plans and entitlement calls. refreshAccountStatus builds its own
     * ServerApiRepository instead.
     */
    val paymentClient = ApiClientHolder()

    /**
     * Replaced on each successful loadPlans; showPlanPicker renders the cards again from this
     * list.
     */
    @JvmField
    var allPlans: List<PaymentPlanData> = emptyList()

    /** Amounts typed for plans with amount_mode "custom", by plan id. */
    @JvmField
    val customAmounts = LinkedHashMap<String, Int>()
    /**
     * Filled from the plans response, and stays empty if loading fails.
     */
    var paymentMethods: List<String> = emptyList()
    /**
     * The backend's default method, else the first listed one; null when the list is empty and
     * there is no default.
     */
    var selectedPaymentMethod: String? = null
    /**
     * Starts as the extra_suggested_plan_id extra. It decides which card gets the 2dp outline and
     * is handed to PlanFocusRunnable.
     */
    var selectedPlanId: String? = null

    /** Plan of the entitlement the backend reports active, if any. */
    var entitledPlanId: String? = null

    /** Plan whose order is on the payment panel. */
    var activePaymentPlanId: String? = null
    /**
     * Read-only view of activePaymentPlanId, which routeToSuccessState sets to the paid plan.
     */
    val activePlanId: String?
        get() = activePaymentPlanId
    var paymentQrisString: String? = null
    /**
     * IDLE shows the plan picker; any other state shows the payment panel (see renderPaymentView).
     */
    var paymentState = PaymentState.IDLE
    /**
     * Both jobs are cancelled on destroy, on return to the picker and on success;
     * showExpiredPaymentState cancels only the poll.
     */
    var countdownJob: Job? = null
    var paymentPollJob: Job? = null
    /**
     * Replaced by each startPayment, which cancels the previous one first.
     */
    var paymentJob: Job? = null

    /** Why the screen was opened (extra_entry_reason), e.g. "donation". */
    open val entryReason: String?
        get() = intent.getStringExtra("extra_entry_reason")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences are created before the layout and before loadPlans, because loading caches
        // into them.
        preferenceManager = AppPreferences(this)
        binding = ActivityPremiumPackagesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A plan chosen by the caller is outlined as soon as the cards render.
        selectedPlanId = intent.getStringExtra("extra_suggested_plan_id")
        // DonationActivity turns a missing extra into "donation", so its title and subtitle differ
        // from the plain premium screen.
        if (entryReason == "donation") {
            binding.titleTextView.text = getString(R.string.donation_title)
            binding.subtitleTextView.text = getString(R.string.donation_subtitle)
        }
        binding.btnClose.setOnClickListener { finish() }
        // Back and cancel share one path; after success it closes the screen instead of returning
        // to the plans.
        binding.paymentBackButton.setOnClickListener { showPlanPicker() }
        binding.paymentCancelButton.setOnClickListener { showPlanPicker() }
        // Runs in lifecycleScope, so the whole load sequence is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            loadPlans()
        }
    }

    /**
     * These jobs are cancelled explicitly; the lifecycleScope-launched load and order coroutines
     * end with the scope.
     */
    override fun onDestroy() {
        countdownJob?.cancel()
        paymentPollJob?.cancel()
        super.onDestroy()
    }

    /**
     * True when the user chose display mode "tv", or when the system reports a television UI mode.
     */
    fun isTvMode(): Boolean {
        return preferenceManager.getDisplayMode() == "tv" ||
            (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** Plans first, then the current entitlement and account status, which mark the active plan. */
    suspend fun loadPlans() {
        binding.planLoading.isVisible = true
        binding.planMessageTextView.isVisible = false
        val result = AccountCoroutine(paymentClient).getPaymentPlans()
        binding.planLoading.isVisible = false
        if (result is ApiSuccess<*>) {
            val data = result.data as PaymentPlansResponseData
            paymentMethods = data.paymentMethods
            // Example: methods ["qris"] with no default gives "qris"; an empty list with no
            // default gives null.
            selectedPaymentMethod = data.defaultPaymentMethod ?: data.paymentMethods.firstOrNull()
            allPlans = data.plans
            // Runs before renderPlans, so entitledPlanId is already known when the badges and
            // outlines are drawn.
            loadEntitlements()
            // Only refreshes the local cache; nothing on this screen reads the result.
            refreshAccountStatus(this)
            renderPlans(allPlans)
            // The empty container is rendered first, then the empty-list message is shown below
            // it.
            if (allPlans.isEmpty()) {
                binding.planMessageTextView.text = getString(R.string.premium_packages_empty)
                binding.planMessageTextView.isVisible = true
            }
        } else {
            // Uses the backend's failure message, else the generic text when the result is no
            // ApiFailure or carries no message.
            binding.planMessageTextView.text = (result as? ApiFailure)?.message
                ?: getString(R.string.premium_packages_load_failed)
            binding.planMessageTextView.isVisible = true
        }
    }

    /** Reads the entitlement from the backend and caches it; the active plan gets marked in the list. */
    suspend fun loadEntitlements() {
        // Any exception becomes null, and a null response, non-200 code or missing data returns
        // silently. entitledPlanId, the badge label and the caches then keep their previous
        // values.
        val response = runCatching { paymentClient.api.getPaymentEntitlement() }.getOrNull()
        val data = response?.data
        if (response == null || response.code != 200 || data == null) {
            return
        }
        val entitlement = findActiveEntitlement(data)
        // Becomes null when no active entitlement is found, which clears an earlier mark on the
        // next render.
        entitledPlanId = entitlement?.planId
        if (entitlement != null) {
            // Only a found entitlement is written; an older cached one is not removed here.
            storeEntitlement(preferenceManager, entitlement)
        }
        // Access rights are saved whether or not an entitlement is active.
        preferenceManager.saveAccessRights(data.access)
        binding.activePlanTextView.isVisible = entitlement != null
        // The label falls back to the plan id when the entitlement has no plan name.
        binding.activePlanTextView.text = entitlement?.let {
            getString(R.string.premium_packages_active_plan, it.planName ?: it.planId)
        }.orEmpty()
    }

    /** One card per plan, in the backend's order; the selected plan is outlined. */
    fun renderPlans(plans: List<PaymentPlanData>) {
        val container = binding.planContainer
        // Clears old cards, so rendering again after showPlanPicker does not duplicate them.
        container.removeAllViews()
        for (plan in plans) {
            val card = layoutInflater.inflate(R.layout.item_premium_plan, container, false) as MaterialCardView
            // findPlanCard matches cards by this tag.
            card.tag = plan.id
            val isEntitled = plan.id == entitledPlanId
            card.findViewById<TextView>(R.id.tvPremiumPlanName).text = plan.name
            card.findViewById<TextView>(R.id.tvPremiumPlanPrice).text = priceLabel(plan)
            val description = card.findViewById<TextView>(R.id.tvPremiumPlanDescription)
            description.text = plan.description.orEmpty()
            description.isVisible = !plan.description.isNullOrBlank()
            val badge = card.findViewById<TextView>(R.id.tvPremiumPlanBadge)
            badge.isVisible = isEntitled
            badge.text = getString(R.string.premium_packages_badge_active)
            // The accent colour marks both selected and entitled plans, but only selection doubles
            // the width. Example: at density 2.0 a selected card gets 4px and any other card 2px.
            val selected = plan.id == selectedPlanId
            card.strokeColor = ContextCompat.getColor(
                this,
                if (selected || isEntitled) R.color.secondary_accent else R.color.bg_surface_variant
            )
            card.strokeWidth = resources.displayMetrics.density.times(if (selected) 2f else 1f).toInt()
            // The entitlement flag goes to the click action, so an already active plan can be
            // handled differently.
            card.setOnClickListener(PremiumClickListener(PremiumPlanAction(1, this, plan, isEntitled), 0))
            container.addView(card)
        }
        if (isTvMode()) {
            // Posted so focus is placed after the new cards are laid out.
            container.post(PlanFocusRunnable(selectedPlanId, container, this, 0))
        }
    }

    /**
     * Custom plans show their min–max range, for example "Rp1 – …" when min_amount is missing. A
     * fixed plan without an amount shows "", and one with durationDays shows its price followed by
     * the duration text.
     */
    private fun priceLabel(plan: PaymentPlanData): String {
        if (plan.amountMode == "custom") {
            return getString(R.string.premium_packages_custom_range, formatAmount(minAmount(plan)), formatAmount(maxAmount(plan)))
        }
        val amount = plan.amount ?: return ""
        val duration = plan.durationDays?.let { getString(R.string.premium_packages_duration_days, it) }
        return if (duration != null) "${formatAmount(amount)} · $duration" else formatAmount(amount)
    }

    /** Rupiah without decimals, e.g. 15000 gives "Rp15.000". */
    fun formatAmount(amount: Int): String {
        val format = NumberFormat.getIntegerInstance(Locale("in", "ID"))
        return "Rp" + format.format(amount.toLong())
    }

    /**
     * Uses the device's default time zone and Indonesian month names.
     */
    fun formatTimestamp(epochMillis: Long): String {
        return SimpleDateFormat("dd MMM yyyy HH:mm", Locale("in", "ID")).format(Date(epochMillis))
    }

    fun scrollToPlans() {
        // Scrolls to the picker section's top offset inside the scroll view.
        binding.scrollRoot.smoothScrollTo(0, binding.planPickerSection.top)
    }

    fun startPayment(plan: PaymentPlanData) {
        // Cancelling first keeps one order request in flight. The plan's typed custom amount is
        // passed, or null for fixed plans.
        paymentJob?.cancel()
        paymentJob = lifecycleScope.launch {
            ActivityCoroutine.orderPlan(this@PremiumPackagesActivity, plan, customAmounts[plan.id])
        }
    }

    /** Custom-amount plans ask for the amount first; CustomAmountClickListener starts the payment. */
    fun startCustomPayment(plan: PaymentPlanData) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_custom_amount)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 90% of the screen width, for example 972px on a 1080px screen, with height fitted to the
        // content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.tvCustomAmountTitle).text = plan.name
        val input = dialog.findViewById<EditText>(R.id.etCustomAmount)
        input.hint = getString(R.string.premium_packages_custom_range, formatAmount(minAmount(plan)), formatAmount(maxAmount(plan)))
        (customAmounts[plan.id] ?: plan.suggestedAmount)?.let { input.setText(it.toString()) }
        val error = dialog.findViewById<TextView>(R.id.tvCustomAmountError)
        val submit = dialog.findViewById<TextView>(R.id.btnCustomAmountSubmit)
        // The listener receives the error view and the dialog, so it can reject an input or close
        // the dialog.
        submit.setOnClickListener(CustomAmountClickListener(this, input, plan, error, dialog))
        dialog.setOnShowListener(DialogFocusListener(this, input))
        dialog.show()
    }

    /** Shows the payment panel for the current paymentState. */
    fun renderPaymentView() {
        // Exactly one of the two sections is visible at a time.
        binding.paymentSection.isVisible = paymentState != PaymentState.IDLE
        binding.planPickerSection.isVisible = paymentState == PaymentState.IDLE
        binding.paymentBackButton.text = getString(
            if (paymentState == PaymentState.SUCCESS) R.string.premium_packages_done else R.string.premium_packages_back_to_plans
        )
    }

    fun focusPaymentPanel() {
        binding.paymentSection.requestFocus()
    }

    fun showPlanPicker() {
        // After success the result is already set, so leaving finishes with RESULT_OK.
        if (paymentState == PaymentState.SUCCESS) {
            finish()
            return
        }
        // The jobs stop before the state returns to IDLE, so no late tick or poll result updates
        // the hidden panel.
        countdownJob?.cancel()
        paymentPollJob?.cancel()
        paymentState = PaymentState.IDLE
        renderPaymentView()
        renderPlans(allPlans)
    }

    /** The order passed its expiry: polling stops and a new order is needed. */
    fun showExpiredPaymentState() {
        // countdownJob is not cancelled here; only polling stops and the QR is hidden.
        paymentState = PaymentState.EXPIRED
        paymentPollJob?.cancel()
        binding.qrImageView.isVisible = false
        binding.qrisHint.isVisible = false
        binding.paymentProgressLabel.text = getString(R.string.premium_packages_payment_expired)
    }

    /** The backend reported the order paid: the entitlement is cached and the caller is told. */
    fun routeToSuccessState(plan: PaymentPlanData, order: PaymentOrderData) {
        // Both jobs stop first, so a late poll result cannot reach the success panel again.
        countdownJob?.cancel()
        paymentPollJob?.cancel()
        activePaymentPlanId = plan.id
        paymentState = PaymentState.SUCCESS
        // The order's entitlement is cached if the order carries one, and every pending order is
        // cleared.
        order.entitlement?.let { storeEntitlement(preferenceManager, it) }
        preferenceManager.clearPendingOrders()
        binding.paymentCountdown.isVisible = false
        binding.qrImageView.isVisible = false
        binding.qrisHint.isVisible = false
        binding.paymentNumberRow.isVisible = false
        binding.paymentExpiresRow.isVisible = false
        binding.paymentTitleTextView.text = getString(R.string.premium_packages_payment_success_title)
        binding.paymentMessageTextView.text = getString(R.string.premium_packages_payment_success_message, plan.name)
        binding.paymentProgressLabel.text = ""
        renderPaymentView()
        // PlayerActivity retries the locked feature when it sees this extra.
        setResult(RESULT_OK, Intent().putExtra("extra_premium_updated", true))
    }

    companion object {
        const val STABLE = 0

        @JvmField
        var defaultFlags = 0

        /**
         * Carries no extras, so entryReason and the suggested plan are null.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PremiumPackagesActivity::class.java)

        /** Lower bound of a custom amount: the plan's min_amount, else 1. */
        @JvmStatic
        fun minAmount(plan: PaymentPlanData): Int = plan.minAmount?.takeIf { it > 0 } ?: 1

        /** Upper bound of a custom amount: the plan's max_amount, else no practical limit. */
        @JvmStatic
        fun maxAmount(plan: PaymentPlanData): Int = plan.maxAmount?.takeIf { it >= minAmount(plan) } ?: Int.MAX_VALUE

        /**
         * Linear scan of direct children, returning the first card whose tag equals planId, or
         * null.
         */
        @JvmStatic
        fun findPlanCard(container: ViewGroup, planId: String): View? {
            for (index in 0 until container.childCount) {
                val child = container.getChildAt(index)
                if (child.tag == planId) {
                    return child
                }
            }
            return null
        }

        /** Account status (access rights, entitlement) from the backend into the local cache. */
        @JvmStatic
        suspend fun refreshAccountStatus(activity: PremiumPackagesActivity) {
            // A fresh repository instead of paymentClient is used for this call.
            val result = AccountCoroutine(ServerApiRepository()).getAccountStatus()
            // Only an AuthSuccess is stored; any other result leaves the cache as it was.
            if (result is AuthSuccess<*>) {
                storeAccountStatus(activity.preferenceManager, result.data as AuthAccountStatusData)
            }
        }

        /** A paid order: the backend's entitlement and account status are read again, then success shows. */
        @JvmStatic
        suspend fun completePayment(activity: PremiumPackagesActivity, plan: PaymentPlanData?, order: PaymentOrderData?) {
            // Both reads finish before the success panel shows, so the cache reflects the backend.
            activity.loadEntitlements()
            refreshAccountStatus(activity)
            // If plan or order is null, the caches are refreshed but paymentState and the panel
            // stay unchanged.
            if (plan != null && order != null) {
                activity.routeToSuccessState(plan, order)
            }
        }
    }
}
