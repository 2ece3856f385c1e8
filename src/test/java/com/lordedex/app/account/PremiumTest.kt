/*
 * Exercises buying through the premium packages screen against TestBackend. openPackages reaches
 * PremiumPackagesActivity the way the account page does. order starts a payment for one plan and
 * returns its order id, and poll runs one five-second polling step. The backend's markOrderPaid
 * and advanceClock move an order to paid or past its lifetime. Each clock shift is undone in
 * finally, so later tests see the original time.
 */
package com.lordedex.app.account

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.account.AccountFragment
import app.playback.AppPreferences
import app.premium.listeners.PaymentState
import com.lordedex.app.R
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class PremiumTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The packages screen as the phone's account screen opens it (through MainActivity), plans loaded. */
    private fun openPackages(): PremiumPackagesActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.bottomNav.selectedItemId = R.id.nav_account
        looper.idle()
        val account = main.supportFragmentManager.findFragmentByTag("ACCOUNT_FRAGMENT") as AccountFragment
        account.binding!!.btnPremiumPackages.performClick()
        // The account button starts MainActivity again, and that relay starts the packages screen,
        // so two recorded intents are followed in turn. Three plan cards mean the plan list has
        // loaded.
        val relay = Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val packages = Robolectric.buildActivity(PremiumPackagesActivity::class.java, shadowOf(relay).nextStartedActivity).setup().get()
        waitFor("plans") { packages.binding.planContainer.childCount == 3 }
        return packages
    }

    private fun PremiumPackagesActivity.order(planId: String): String {
        PremiumPackagesActivity.findPlanCard(binding.planContainer, planId)!!.performClick()
        waitFor("order") { paymentState != PaymentState.IDLE }
        return preferenceManager.sharedPreferences.getString(AppPreferences.pendingPaymentOrderKey(planId), "")!!.substringAfter('\u001f')
    }

    /** One poll of the order's status (every 5 s), given time to come back from the stand-in. */
    private fun PremiumPackagesActivity.poll(until: (PaymentState) -> Boolean = { false }) {
        // idleFor runs the tasks due within the next 5 s of looper time, which fires one status
        // poll. The reply arrives on another thread, so up to 1.5 s is given for until to hold.
        // runCatching swallows the timeout, so with the default predicate, which is always false,
        // poll waits the full 1.5 s and returns.
        looper.idleFor(Duration.ofSeconds(5))
        runCatching { waitFor("poll", 1_500) { until(paymentState) } }
    }

    /**
     * A pending order shows the QRIS image and stays PENDING through one poll without access.
     * After markOrderPaid, the next poll reaches SUCCESS and grants access. The clock then moves
     * 31 days (31 × 86 400 000 ms), one day past the plan's 30, and a fresh sign-in shows no
     * active plan. The finally block restores the clock even when an assert fails.
     */
    @Test
    fun orderShowsQrisStaysPendingUntilPaidThenShowsTheEntitlement() {
        signInThroughApp("pembeli@example.com")
        val packages = openPackages()
        val orderId = packages.order("premium_30_days")
        assertEquals(PaymentState.PENDING, packages.paymentState)
        assertEquals(View.VISIBLE, packages.binding.qrImageView.visibility)
        assertNotNull(packages.paymentQrisString)
        packages.poll()
        assertEquals(PaymentState.PENDING, packages.paymentState)
        assertFalse(packages.preferenceManager.hasStreamingAccess())

        TestBackend.server.markOrderPaid(orderId)
        packages.poll { it == PaymentState.SUCCESS }
        assertEquals(PaymentState.SUCCESS, packages.paymentState)
        assertEquals(packages.getString(R.string.premium_packages_payment_success_message, "Premium 30 Hari"),
            packages.binding.paymentMessageTextView.text.toString())
        assertTrue(packages.binding.activePlanTextView.text.contains("Premium 30 Hari"))
        assertTrue(packages.preferenceManager.hasStreamingAccess())

        // 31 days later the entitlement has run out: no active plan, no streaming access.
        TestBackend.server.advanceClock(31 * 86_400_000L)
        try {
            signInThroughApp("pembeli@example.com")
            val later = openPackages()
            assertEquals(View.GONE, later.binding.activePlanTextView.visibility)
            assertFalse(later.preferenceManager.hasStreamingAccess())
        } finally {
            TestBackend.server.advanceClock(-31 * 86_400_000L)
        }
    }

    /**
     * 0 is refused in the dialog with a visible error and leaves the state IDLE. "25.000" is
     * accepted and stored as 25000, so the dot is read as a thousands separator. The clock then
     * moves 31 minutes (31 × 60 000 ms), one past the order's 30, and poll runs until EXPIRED. The
     * clock is moved back in finally before the asserts.
     */
    @Test
    fun customAmountIsCheckedAndAnUnpaidOrderExpires() {
        signInThroughApp("donatur@example.com")
        val packages = openPackages()
        PremiumPackagesActivity.findPlanCard(packages.binding.planContainer, "noPopupdonation_1_device")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etCustomAmount).setText("0")
        dialog.findViewById<View>(R.id.btnCustomAmountSubmit).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<TextView>(R.id.tvCustomAmountError).visibility)
        assertEquals(PaymentState.IDLE, packages.paymentState)
        dialog.findViewById<EditText>(R.id.etCustomAmount).setText("25.000")
        dialog.findViewById<View>(R.id.btnCustomAmountSubmit).performClick()
        waitFor("order") { packages.paymentState == PaymentState.PENDING }
        assertEquals(25000, packages.customAmounts["noPopupdonation_1_device"])

        // Nobody pays: after the order's 30 minutes the poll ends in the expired state.
        TestBackend.server.advanceClock(31 * 60_000L)
        try {
            packages.poll { it == PaymentState.EXPIRED }
        } finally {
            TestBackend.server.advanceClock(-31 * 60_000L)
        }
        assertEquals(PaymentState.EXPIRED, packages.paymentState)
        assertEquals(packages.getString(R.string.premium_packages_payment_expired), packages.binding.paymentProgressLabel.text.toString())
        assertFalse(packages.preferenceManager.hasStreamingAccess())
    }
}
