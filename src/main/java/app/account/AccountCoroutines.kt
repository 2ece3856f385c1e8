package app.account

import android.content.Intent
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import app.auth.AppForegroundObserver2
import app.auth2.LaunchBootstrapTask
import app.download.AccountCoroutine
import app.download.AuthFailure
import app.download.ServerApiRepository
import app.download.execute
import app.playback.AppPreferences
import com.lordedex.app.R
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.CoroutineScope

// The account screen's coroutine blocks; continuation and kind are the caller's selector, unused here.

/**
 * Logout: presence updates pause, the server session ends, then the local session is cleared
 * (AccountFragment.logout). A failure keeps the user signed in and is shown; showLogoutError
 * resumes the presence updates.
 */
fun UserAccountFetcher2(fragment: AccountFragment, prefs: AppPreferences, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
    fragment.setLoading(true)
    AppForegroundObserver2.stop()
    val repository = ServerApiRepository()
    val result = repository.execute { AccountCoroutine(repository).logout() }
    if (result is AuthFailure) {
        fragment.showLogoutError(result.message)
    } else {
        fragment.logout(prefs)
    }
}

/**
 * After a sign-in returns to the account screen, the header and the premium section are drawn
 * again from the stored account state.
 */
fun AuthLaunchCoroutine(fragment: AccountFragment, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
    if (fragment.binding != null && fragment.isAdded) {
        val prefs = AppPreferences(fragment.requireContext())
        fragment.bindAccountHeader(prefs)
        fragment.bindPremiumPackages(prefs, fragment.activity is com.lordedex.app.ui.main.TvMainActivity)
    }
}

/**
 * "Check update": reads the update config. A newer version hands over to LaunchActivity, which
 * shows the update dialog and downloads, verifies and installs the APK; otherwise a toast says
 * the app is current (or that the check failed).
 */
fun ThemeSyncCoroutine(fragment: AccountFragment, prefs: AppPreferences, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
    val context = fragment.requireContext().applicationContext
    Toast.makeText(context, context.getString(R.string.account_update_checking), Toast.LENGTH_SHORT).show()
    val update = LaunchBootstrapTask.loadUpdateConfig()
    val versionCode = runCatching {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    }.getOrDefault(0)
    when {
        update == null ->
            Toast.makeText(context, context.getString(R.string.account_update_failed), Toast.LENGTH_SHORT).show()
        !update.hasUpdate(versionCode) && !update.isForceUpdate(versionCode) ->
            Toast.makeText(context, context.getString(R.string.account_update_latest), Toast.LENGTH_SHORT).show()
        fragment.isAdded -> {
            // An explicit check shows the offer again even if this version was dismissed before.
            prefs.videoPrefs.edit().remove("dismissed_update_version_code").apply()
            fragment.startActivity(
                Intent(fragment.requireContext(), LaunchActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}
