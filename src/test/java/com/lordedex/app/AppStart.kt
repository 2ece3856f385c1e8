package com.lordedex.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.auth.UserAuthTokenManager
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.launch.LaunchActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The program's start (README "Start"), with Robolectric in Android's place: it creates
 * VideoStreamingApp from the manifest and launches LaunchActivity as a TV and as a phone, runs the
 * main looper, follows the activities the app starts, and prints each screen's visible texts and
 * writes a PNG of it into target/start/ (or -Dlordedex.startOut). Not a test (no Test in its name):
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppStart {
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun start1Tv() = start("tv")

    @Test
    fun start2Phone() = start("phone")

    private fun start(device: String) {
        println("== $device: application ${RuntimeEnvironment.getApplication().javaClass.name}")
        Robolectric.setupContentProvider(InitializationProvider::class.java) // Android starts the manifest's providers
        UserAuthTokenManager.clearSession() // a first launch: nobody is signed in
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        show("$device-1-launch", launch.window.decorView)
        // The installed-signature check blocks here (the app is not signed with the official key);
        // what follows the check runs as LaunchActivity would run it.
        launch.startLaunchSequence()
        awaitUntil { launch.binding.btnLaunchRetry.text.toString() == launch.getString(R.string.user_auth_link_tv).uppercase() ||
            launch.binding.btnLaunchRetry.text.toString() == launch.getString(R.string.user_auth_sign_in_google).uppercase() }
        show("$device-2-sign-in", launch.window.decorView)
        launch.binding.btnLaunchRetry.performClick()
        if (device == "tv") {
            val dialog = awaitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tvTvAuthCode) != null } }
            show("$device-3-device-link", dialog.window!!.decorView)
            approve(dialog.findViewById<TextView>(R.id.tvTvAuthCode).text.toString())
        }
        var activity: Activity = launch
        var step = 4
        while (true) {
            val next = awaitOrNull { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity } ?: break
            println("== started: $next")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
            idle(20)
            show("$device-${step++}-${cls.simpleName}", activity.window.decorView)
            if (cls.simpleName == "OnboardingActivity") activity.findViewById<View>(R.id.btnNext).performClick() else break
        }
    }

    /** Approves the TV's code as another signed-in device does (api/app/auth/device/approve). */
    private fun approve(userCode: String) {
        val server = TestBackend.server
        val token = server.signIn("pemilik@example.com")
        val body = """{"user_code":"$userCode"}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "api/app/auth/device/approve")
            .header("Authorization", "Bearer $token").post(body).build()).execute().use { println("== approve $userCode: ${it.code}") }
    }

    companion object {
        /** Runs the main looper (advancing its clock) until get gives a value; real time lets IO work finish. */
        fun <T : Any> awaitOrNull(seconds: Int = 30, get: () -> T?): T? {
            repeat(seconds * 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                get()?.let { if (it != false) return it }
                Thread.sleep(50)
            }
            return null
        }

        fun <T : Any> awaitUntil(get: () -> T?): T = checkNotNull(awaitOrNull(30, get)) { "timed out" }

        fun idle(times: Int) = repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** Prints the visible texts of a window and writes its PNG. */
        fun show(name: String, root: View) {
            println("== screen $name:\n   " + texts(root).joinToString("\n   "))
            val out = File(System.getProperty("lordedex.startOut") ?: "target/start").apply { mkdirs() }
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
