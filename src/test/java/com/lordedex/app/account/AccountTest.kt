/*
 * Drives the account screen end to end under Robolectric against the in-process TestBackend. Each
 * test signs in through signInThroughApp, then opens AccountFragment through MainActivity's bottom
 * navigation or TvMainActivity's sidebar and acts on its views. TV pairing is checked from both
 * sides: tvPairing starts a device link under its own instance id, the phone approves the link's
 * user code, and status polls that same link to confirm the server recorded the approval. Network
 * answers come back off the main thread, so each wait goes through waitFor, which idles the main
 * looper until a condition holds.
 */
package com.lordedex.app.account

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.account.AccountFragment
import app.auth.UserAuthTokenManager
import app.download.AuthSuccess
import app.download.DeviceLinkCoroutine
import app.download.ServerApiRepository
import app.download.startDeviceLink
import app.playback.AppPreferences
import com.lordedex.app.R
import com.lordedex.app.data.model.AuthDeviceLinkStartRequest
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.data.model.AuthDeviceLinkStatusResponseData
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.feedback.FeedbackActivity
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.search.SearchActivity
import com.lordedex.app.ui.settings.SettingsActivity
import com.lordedex.app.ui.settings.SourceSettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class AccountTest {
    /**
     * A getter, not a stored value: the shadow of the main looper is looked up again on each use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Switches a fresh phone MainActivity to the account tab and returns the activity with the
     * fragment the tab added under ACCOUNT_FRAGMENT. The idle lets the fragment transaction run
     * before the lookup; without it the lookup finds nothing and the cast fails.
     */
    private fun openAccount(): Pair<MainActivity, AccountFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.bottomNav.selectedItemId = R.id.nav_account
        looper.idle()
        return activity to activity.supportFragmentManager.findFragmentByTag("ACCOUNT_FRAGMENT") as AccountFragment
    }

    /** A TV (its own app instance) asks for a pairing code, as the TV's sign-in screen does. */
    private fun tvPairing(): Pair<String, AuthDeviceLinkStartResponseData> {
        // nanoTime makes each call's instance id differ from every earlier one in this JVM, so
        // each pairing is a separate link.
        val tv = "tv-" + System.nanoTime()
        // The cast to AuthSuccess makes any failure to start the link fail the test at once. The
        // instance id is kept as first because status() must poll with it alongside the device
        // code.
        return tv to (runBlocking { startDeviceLink(ServerApiRepository(), AuthDeviceLinkStartRequest(tv, "android_tv", "tv")) } as AuthSuccess).data
    }

    /** The pairing's status as the TV polls it. */
    private fun Pair<String, AuthDeviceLinkStartResponseData>.status(): String? =
        (runBlocking { DeviceLinkCoroutine(ServerApiRepository(), second.deviceCode, first).getStatus() } as AuthSuccess<*>)
            .let { (it.data as AuthDeviceLinkStatusResponseData).status }

    /**
     * Skips the approving progress toast, so the returned text is the final outcome of a link
     * attempt. The reset clears the shadow's record, so the next call waits for a new toast
     * instead of returning this one again.
     */
    private fun waitForToast(): String {
        waitFor("toast") { ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != RuntimeEnvironment.getApplication().getString(R.string.account_link_tv_approving) }
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    /**
     * display_mode is set to tv before TvMainActivity is built, so the account fragment is reached
     * through the TV sidebar. The logout confirmation's positive button must be pressed before
     * LaunchActivity is started.
     */
    @Test
    fun accountShowsUserAndLogoutReturnsToLaunch() {
        signInThroughApp("rina@example.com")
        // The TV screen's sidebar opens the account screen inside TvMainActivity.
        AppPreferences(RuntimeEnvironment.getApplication()).videoPrefs.edit().putString("display_mode", "tv").commit()
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        activity.binding.navAccount.performClick()
        looper.idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("ACCOUNT_FRAGMENT") as AccountFragment
        // binding is nullable; the idle above has shown the fragment, so !! holds here.
        val binding = fragment.binding!!
        assertEquals("rina", binding.tvUsername.text.toString())
        // The subtitle text is passed as the assertion message, so a failure prints what was
        // actually shown.
        assertTrue(binding.tvAccountSubtitle.text.toString(), binding.tvAccountSubtitle.text.contains("rina@example.com"))
        assertEquals(View.VISIBLE, binding.btnPremiumPackages.visibility)

        binding.btnAccountLogout.performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Logout finishes off the main thread, so the start is polled. nextStartedActivity removes
        // the intent it returns, so each poll looks at a later start.
        waitFor("launch screen") { shadowOf(activity).nextStartedActivity?.component?.className == LaunchActivity::class.java.name }
        // Both stores that signInThroughApp wrote are checked: the token manager's cache and the
        // user saved in preferences.
        assertNull(UserAuthTokenManager.getCachedToken())
        assertFalse(AppPreferences(activity).getCurrentUser().isAuthenticated)
    }

    @Test
    fun linkTvApprovesThePairingCodeTypedOnThePhone() {
        signInThroughApp("ponsel@example.com")
        val pairing = tvPairing()
        val (_, fragment) = openAccount()
        // The code is typed in lowercase, so success here also shows that a lowercase code is
        // accepted.
        fragment.binding!!.btnLinkTv.performClick()
        looper.idle()
        // The latest dialog is the one btnLinkTv opened; its views are looked up on the dialog,
        // not on the fragment.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etAccountTvManualCode).setText(pairing.second.userCode.lowercase())
        dialog.findViewById<View>(R.id.btnAccountTvManualSubmit).performClick()
        assertEquals(fragment.getString(R.string.account_link_tv_success), waitForToast())
        // Read from the TV side, so this checks what the server stored, not only what the phone
        // showed.
        assertEquals("approved", pairing.status())
    }

    @Test
    fun linkTvFromAScannedLinkAndRefusedCodes() {
        signInThroughApp("pemindai@example.com")
        // The TV's QR code holds its verification link; opening it lands on the account screen.
        val pairing = tvPairing()
        // The pairing's verificationUriComplete is passed as intent data; opening the screen with
        // it is enough to approve the pairing.
        val scanned = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(Uri.parse(pairing.second.verificationUriComplete))).setup()
        // The toast is awaited only to know the approval finished; its text is not checked here.
        waitForToast()
        assertEquals("approved", pairing.status())
        // Turning the phone recreates the screen: the link it was opened with is not sent again.
        scanned.recreate()
        looper.idle()
        // Null is expected because waitForToast reset the record; any toast now would come from
        // handling the link a second time.
        assertEquals(null, ShadowToast.getLatestToast())

        val (_, fragment) = openAccount()
        // "??" fails the fragment's own code check, so the invalid-code toast is asserted at once,
        // with no wait for the server.
        fragment.linkTvFromCode("??")
        assertEquals(fragment.getString(R.string.account_link_tv_invalid_code), ShadowToast.getTextOfLatestToast())
        // A code the server does not know, or one already used, is refused with the server's message.
        fragment.linkTvFromCode("ZZZZ-9999")
        assertEquals("Kode perangkat tidak ditemukan.", waitForToast())
        // The pairing approved above is refused on a second attempt, with the server's message.
        fragment.linkTvFromCode(pairing.second.userCode)
        assertEquals("Kode perangkat sudah approved.", waitForToast())
    }

    /**
     * The intent recorded by the feedback button is built into a real FeedbackActivity. The report
     * count is read before submitting, so only the new report is taken, whatever earlier tests
     * left.
     */
    @Test
    fun feedbackFromTheAccountScreenReachesTheBackend() {
        signInThroughApp("umpan@example.com")
        val (activity, fragment) = openAccount()
        fragment.requireView().findViewById<View>(R.id.btn_feedback).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, intent.component?.className)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
        val before = TestBackend.server.feedbackReports.size
        // Position 3 of the category spinner is expected to arrive as category download.
        feedback.binding.spinnerCategory.setSelection(3)
        feedback.binding.etMessage.setText("Unduhan berhenti di 50%")
        feedback.binding.btnSubmit.performClick()
        // Finishing the activity marks a completed submission.
        waitFor("feedback sent") { feedback.isFinishing }
        // The stand-in's JSON classes live outside the app's sandbox: read the report as text.
        val report = org.json.JSONObject((TestBackend.server.feedbackReports as List<Any>).drop(before).single().toString())
        assertEquals("download", report.getString("category"))
        assertEquals("Unduhan berhenti di 50%", report.getString("message"))
    }

    /**
     * Runs without sign-in. A blank message of spaces is refused on screen with the
     * required-message status. 2001 characters, one over the stated limit, come back with the
     * server's refusal. In both cases the screen stays open and no report is stored.
     */
    @Test
    fun feedbackIsNotSentEmptyAndShowsTheServersRefusal() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val before = TestBackend.server.feedbackReports.size
        feedback.binding.etMessage.setText("   ")
        feedback.binding.btnSubmit.performClick()
        assertEquals(feedback.getString(R.string.feedback_message_required), feedback.binding.tvStatus.text.toString())
        feedback.binding.etMessage.setText("x".repeat(2001))
        feedback.binding.btnSubmit.performClick()
        // The submit button is enabled again once the request has ended, so this marks the
        // refusal's arrival.
        waitFor("refusal") { feedback.binding.btnSubmit.isEnabled }
        assertEquals("Pesan terlalu panjang (maksimal 2000 karakter).", feedback.binding.tvStatus.text.toString())
        assertFalse(feedback.isFinishing)
        assertEquals(before, TestBackend.server.feedbackReports.size)
    }

    /**
     * Checks each setting where another screen reads it. TV display mode makes MainActivity hand
     * over to TvMainActivity. Grid span progress 3 is expected as 8 columns on the TV home grid.
     * The source toggled in the source list is gone from search.
     */
    @Test
    fun settingsTakeEffectWhereTheAppReadsThem() {
        signInThroughApp("pengatur@example.com")
        val (main, fragment) = openAccount()
        fragment.requireView().findViewById<View>(R.id.btn_settings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.views.radioTv.performClick()
        settings.views.seekGridSpan.progress = 3
        settings.views.rowSourceSettings.performClick()
        val sources = Robolectric.buildActivity(SourceSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        waitFor("sources") { (sources.adapter?.itemCount ?: 0) > 0 }
        val list = sources.binding.rvSources
        // Measured and laid out by hand so that child rows exist to click; row 1 is the film
        // source, going by the disabled-models assertion.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(1).performClick()
        assertEquals(setOf("film"), sources.preferenceManager.getDisabledModels())

        // The phone screen hands over to the TV screen, whose home grid has 8 columns.
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With tv mode saved, a new phone MainActivity at once starts TvMainActivity.
        assertEquals(TvMainActivity::class.java.name, shadowOf(phone).nextStartedActivity.component?.className)
        val tv = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = tv.supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as app.tv.ui.HomeFragment
        assertEquals(8, (home.binding!!.videoRecycler.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        // Search offers no disabled source: the movie sources are the anime one alone.
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Waits for catalogReady so the tab switch runs on loaded sources. Tab 1 is the movie
        // content type, which must now list only anime, since film is disabled.
        waitFor("catalogue") { search.catalogReady }
        search.binding.tabSearchContentTypeLayout.getTabAt(1)!!.select()
        looper.idle()
        assertEquals(listOf("anime"), search.sourceListModels().map { it.id })
    }
}
