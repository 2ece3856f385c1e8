package com.lordedex.app.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import app.auth.UserAuthTokenManager
import app.ui.coroutines.CoroutineUtils
import com.lordedex.app.R
import com.lordedex.app.data.model.AuthTokenInfoData
import com.lordedex.app.data.model.Video
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.player.PlayerActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Steps the player and download tests share: sign-in, opening a title as home does, dialogs. */
object PlayerTestSupport {
    /** Signs a user in at the stand-in and stores the tokens through the app's own token store. */
    fun signIn(email: String) {
        UserAuthTokenManager.clearSession()
        val token = TestBackend.server.signIn(email)
        UserAuthTokenManager.saveToken(AuthTokenInfoData(token, 600, "none", 600, "Bearer"), "test-device-$email", "android_mobile", null, email)
    }

    /** Opens a title of the catalogue with the intent the home, search and history screens send. */
    fun open(key: String, model: String, title: String): ActivityController<PlayerActivity> {
        val video = Video(key, title, "", "", "", 0L, model, source = model)
        return Robolectric.buildActivity(PlayerActivity::class.java, CoroutineUtils.buildPlayerIntent(RuntimeEnvironment.getApplication(), video)).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper (with the backend and player threads working) until cond holds, at most ms. */
    fun waitFor(ms: Long = 15_000, cond: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    fun mediaUri(activity: PlayerActivity): String =
        activity.playerManager.player?.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""

    /** The phone controller's subtitle button (it has no id of its own). */
    fun subtitleButton(root: View): View? {
        if (root is ImageButton && root.drawable != null && shadowOf(root.drawable).createdFromResId == R.drawable.ic_subtitles) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) subtitleButton(root.getChildAt(i))?.let { return it }
        return null
    }

    private fun options() = ShadowDialog.getLatestDialog().findViewById<GridLayout>(R.id.containerDialogOptions)

    /** The labels of the option dialog on screen (quality, server, subtitle pickers). */
    fun optionLabels(): List<String> =
        options().let { grid -> (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tvOptionLabel).text.toString() } }

    fun pickOption(label: String) {
        val grid = options()
        val index = optionLabels().indexOf(label)
        check(index >= 0) { "no option $label in ${optionLabels()}" }
        grid.getChildAt(index).findViewById<View>(R.id.optionRoot).performClick()
        idle()
    }
}
