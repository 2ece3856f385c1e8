package com.lordedex.app.start

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import app.auth.AppForegroundObserver2
import app.auth.CrashHandler
import app.auth.CrashReporter
import app.auth.UserAuthTokenManager
import com.lordedex.app.AppStart.Companion.awaitUntil
import com.lordedex.app.R
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.OnboardingActivity
import com.lordedex.app.ui.main.TvMainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The start: VideoStreamingApp and LaunchActivity to the main screen, against the backend stand-in. */
@RunWith(AppTestRunner::class)
class StartTest {
    private val server = TestBackend.server

    @Before
    fun firstLaunch() = UserAuthTokenManager.clearSession()

    /** LaunchActivity as Android starts it: the signature check blocks; what follows runs as onCreate goes on. */
    private fun launch(): LaunchActivity {
        // After setup() the title still shows the signature check, so the rest of the start has
        // not run yet.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(launch.getString(R.string.signature_check_title), launch.binding.tvLaunchTitle.text.toString())
        // The crash-report prompt follows only when startLaunchSequence returns true.
        if (launch.startLaunchSequence()) launch.showCrashReportPrompt()
        return launch
    }

    private fun LaunchActivity.awaitTitle(title: Int) = awaitUntil { binding.tvLaunchTitle.text.toString() == getString(title) }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call waits for the
     * screen started after the one checked before.
     */
    private fun nextScreen(expected: Class<*>): Intent =
        awaitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.also { assertEquals(expected.name, it.component!!.className) }

    /**
     * Only a dialog that is still showing and holds the given view counts, so a dismissed or
     * unrelated dialog is never taken.
     */
    private fun shownDialog(viewId: Int): Dialog = awaitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(viewId) != null } }

    @Test
    @Config(qualifiers = "television")
    fun tvFirstLaunchSignsInByDeviceLinkThenOnboardingThenMain() {
        val launch = launch()
        launch.awaitTitle(R.string.user_auth_title)
        // On a TV the retry button of the sign-in screen starts a device-link pairing, and its
        // dialog shows the user code.
        launch.binding.btnLaunchRetry.performClick()
        val code = shownDialog(R.id.tvTvAuthCode).findViewById<TextView>(R.id.tvTvAuthCode).text.toString()
        // Another device signed in as pemilik@example.com approves the code shown on the TV.
        val token = server.signIn("pemilik@example.com")
        // The approving device's token goes raw in the Authorization header, which the backend
        // accepts. The TV then sees the approval by polling and exchanges the grant for its own
        // tokens.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "api/app/auth/device/approve").header("Authorization", token)
            .post("""{"user_code":"$code"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        val onboarding = nextScreen(OnboardingActivity::class.java)
        // The grant exchange issues tokens for the approving user, so the TV is signed in as the
        // approver.
        assertEquals("pemilik@example.com", UserAuthTokenManager.currentAccount()!!.email)
        Robolectric.buildActivity(OnboardingActivity::class.java, onboarding).setup().get().findViewById<View>(R.id.btnNext).performClick()
        nextScreen(TvMainActivity::class.java)
    }

    @Test
    fun phoneFirstLaunchSignsInWithGoogleThenOnboardingThenMain() {
        val launch = launch()
        launch.awaitTitle(R.string.user_auth_title)
        launch.binding.btnLaunchRetry.performClick()
        val onboarding = nextScreen(OnboardingActivity::class.java)
        // The account of the Google sign-in stand-in (stubs/java/signin), accepted by the backend.
        assertEquals("penonton@example.com", UserAuthTokenManager.currentAccount()!!.email)
        Robolectric.buildActivity(OnboardingActivity::class.java, onboarding).setup().get().findViewById<View>(R.id.btnNext).performClick()
        nextScreen(MainActivity::class.java)
    }

    @Test
    fun bootstrapFailureShowsItsErrorAndRetryGoesOn() {
        // Signing in first lets the launch skip the sign-in screen and go on to loading the
        // catalog.
        signIn("penonton@example.com")
        // Every catalog model fails, so bootstrap stops with an error. The outages are cleared
        // right after the error title appears, so the retry below succeeds and the shared server
        // is left as other tests expect.
        server.catalog.outages += server.catalog.models.map { it.id }
        val launch = try {
            launch().also { it.awaitTitle(R.string.launch_error_title) }
        } finally {
            server.catalog.outages.clear()
        }
        // The footer text is passed as the assertion message, so a failure shows what the footer
        // held instead of 503.
        assertTrue(launch.binding.tvLaunchFooter.text.toString(), launch.binding.tvLaunchFooter.text.contains("HTTP 503"))
        assertTrue(launch.binding.btnLaunchRetry.isShown)
        launch.binding.btnLaunchRetry.performClick()
        nextScreen(OnboardingActivity::class.java)
    }

    @Test
    fun crashIsStoredAndTheNextLaunchSendsIt() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        // As VideoStreamingApp sets them once per process (Robolectric makes an Application per test).
        val previous = CrashReporter.previousHandler
        CrashReporter.appContext = app
        // A no-op previous handler keeps the crash from being passed on past CrashHandler; the
        // real one is put back afterwards.
        CrashReporter.previousHandler = Thread.UncaughtExceptionHandler { _, _ -> }
        try {
            // join() waits until the thread has died, by which time the handler has stored the
            // report for the next launch.
            Thread { throw IllegalStateException("uji crash") }.apply { start(); join() }
        } finally {
            CrashReporter.previousHandler = previous
        }
        launch()
        (shownDialog(android.R.id.message) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reports as JSON text (the stand-in's gson classes live outside Robolectric's sandbox).
        awaitUntil { synchronized(server) { server.crashReports.toString() }.takeIf { "\"message\":\"uji crash\"" in it } }
            .let { assertTrue(it, "\"exceptionClass\":\"java.lang.IllegalStateException\"" in it) }
        // After a successful send the pending report is removed, so a later launch does not offer
        // it again.
        awaitUntil { CrashReporter.findPendingReport(app) == null }
    }

    @Test
    fun startupSchedulesTheProfileInstallInTheBackground() {
        Robolectric.setupContentProvider(InitializationProvider::class.java) // Android starts the manifest's providers
        // Exactly one unique work with this name must exist, so starting the providers schedules
        // the profile install once.
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("profile_install_work").get()
        assertEquals(1, work.size)
    }

    @Test
    fun presenceHeartbeatOfTheSignedInAppReachesTheBackend() {
        val account = signIn("hadir@example.com")
        AppForegroundObserver2.init(RuntimeEnvironment.getApplication())
        // The event is not an ending event for the backend, so the app instance is recorded in
        // presence, which is read under the server's lock.
        AppForegroundObserver2.runJob("foreground") // what the process lifecycle's start runs
        awaitUntil { synchronized(server) { server.presence.containsKey(account.appInstanceId) } }
    }

    @Test
    fun laterKeepsTheVersionFromBeingOfferedAgainUntilANewerOne() {
        signIn("nanti@example.com")
        val offered = server.updateVersionCode
        // The property turns on the update check. It and the offered version code are restored in
        // finally.
        System.setProperty("lordedex.updateConfigUrl", server.baseUrl + "api/app/update/config")
        try {
            launch()
            shownDialog(R.id.btnUpdateLater).findViewById<View>(R.id.btnUpdateLater).performClick()
            nextScreen(OnboardingActivity::class.java)
            // The next launch goes on without the dialog; a newer version is offered again.
            launch()
            nextScreen(OnboardingActivity::class.java)
            // One above the dismissed version counts as newer, so the third launch shows the
            // dialog again with the new label.
            server.updateVersionCode = offered + 1
            val launch = launch()
            assertEquals(launch.getString(R.string.update_prompt_version_label, "v${offered + 1}"),
                shownDialog(R.id.btnUpdateNow).findViewById<TextView>(R.id.tvUpdateVersion).text.toString())
        } finally {
            System.clearProperty("lordedex.updateConfigUrl")
            server.updateVersionCode = offered
        }
    }

    @Test
    fun updateCheckOffersTheNewerVersionAndRefusesAnApkItCannotVerify() {
        // The property is cleared as soon as the dialog is up; the offer already fetched stays in
        // the activity.
        System.setProperty("lordedex.updateConfigUrl", server.baseUrl + "api/app/update/config")
        val launch = try {
            launch().also { shownDialog(R.id.btnUpdateNow) }
        } finally {
            System.clearProperty("lordedex.updateConfigUrl")
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(launch.getString(R.string.update_prompt_version_label, "v${server.updateVersionCode}"),
            dialog.findViewById<TextView>(R.id.tvUpdateVersion).text.toString())
        dialog.findViewById<View>(R.id.btnUpdateNow).performClick()
        val status = dialog.findViewById<TextView>(R.id.tvUpdateDownloadStatus)
        // The stand-in's APK is signed with its own key (APK Signature Scheme v2); Robolectric's package
        // manager can't verify v2 signatures on the JVM, so the archive's check fails before the signer's.
        awaitUntil { status.text.toString() == "APK update tidak valid atau metadata paket tidak terbaca." }
        // A refused APK leaves no file behind, and no installer activity is started.
        assertFalse(launch.buildUpdateApkFile(launch.updateInfo!!).exists())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
