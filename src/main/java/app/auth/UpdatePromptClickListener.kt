/*
 * Handles the update prompt's primary button in two variants chosen by constructor. Both check
 * whether the update URL path, ignoring any query, ends in .apk. If it does, a file already on
 * disk that passes verification is installed, and otherwise a download coroutine is started. If it
 * does not, the URL, or a fixed releases page when there is none, opens in a browser. Source 0
 * uses UpdatePromptHelper and its shared downloadJob, while source 1 uses the launch activity's
 * own methods and its warmupJob. In both, the stored job is what blocks a second download while
 * one is running.
 */
package app.auth

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lordedex.app.R
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Fallback page opened when the update info carries no usable URL.
 */
private const val APP_RELEASES_PAGE = "https://updates.example/releases/latest"

/**
 * Primary button of the update prompt: downloads and installs the APK when the update URL
 * points to one, otherwise opens the URL in a browser.
 * [source] 0 is the shared prompt, 1 is the prompt shown by [LaunchActivity].
 */
class UpdatePromptClickListener : View.OnClickListener {
    /**
     * 0 for the first constructor and 1 for the LaunchActivity one; onClick sends any value other
     * than 0 to the LaunchActivity branch.
     */
    val source: Int
    val appUpdateInfo: AppUpdateInfo
    val host: AppCompatActivity
    val dialog: Dialog
    /**
     * Nullable, but the .apk path reads it and progressBar with !!, so a caller expecting an APK
     * download must supply both.
     */
    val statusText: TextView?
    val progressBar: ProgressBar?
    val primaryButton: TextView
    val secondaryButton: TextView
    /**
     * When false, the dialog is closed after the browser opens; it is also passed on to the
     * ready-state and download helpers.
     */
    val dismissOnOpen: Boolean

    constructor(
        appUpdateInfo: AppUpdateInfo,
        host: AppCompatActivity,
        dialog: Dialog,
        statusText: TextView?,
        progressBar: ProgressBar?,
        primaryButton: TextView,
        secondaryButton: TextView,
        dismissOnOpen: Boolean
    ) {
        source = 0
        this.appUpdateInfo = appUpdateInfo
        this.host = host
        this.dialog = dialog
        this.statusText = statusText
        this.progressBar = progressBar
        this.primaryButton = primaryButton
        this.secondaryButton = secondaryButton
        this.dismissOnOpen = dismissOnOpen
    }

    /**
     * Stores the LaunchActivity as host, and the else branch casts it back to that type.
     */
    constructor(
        context: LaunchActivity,
        appUpdateInfo: AppUpdateInfo,
        dialog: Dialog,
        statusText: TextView?,
        progressBar: ProgressBar?,
        primaryButton: TextView,
        secondaryButton: TextView,
        dismissOnOpen: Boolean
    ) {
        source = 1
        this.host = context
        this.appUpdateInfo = appUpdateInfo
        this.dialog = dialog
        this.statusText = statusText
        this.progressBar = progressBar
        this.primaryButton = primaryButton
        this.secondaryButton = secondaryButton
        this.dismissOnOpen = dismissOnOpen
    }

    override fun onClick(v: View) {
        when (source) {
            0 -> {
                val activity = host
                // A blank URL counts as no URL, so the releases page is opened instead.
                val updateUrl = appUpdateInfo.updateUrl?.takeIf { it.isNotBlank() }
                // For example, "files/app.APK?v=3" becomes "files/app.APK" and matches, while
                // "get?name=x.apk" becomes "get" and does not.
                val canInstallDownloadedApk = updateUrl
                    ?.substringBefore('?')
                    ?.endsWith(".apk", ignoreCase = true) == true
                if (canInstallDownloadedApk) {
                    val statusText = this.statusText!!
                    val progressBar = this.progressBar!!
                    // A tap while the shared download job is still active does nothing.
                    if (UpdatePromptHelper.downloadJob?.isActive == true) {
                        return
                    }
                    // A file left by an earlier download is reused only if it passes verification.
                    val targetApk = UpdatePromptHelper.buildUpdateApkFile(activity, appUpdateInfo)
                    if (targetApk.exists()) {
                        val verification = activity.verifyUpdateApk(targetApk, appUpdateInfo)
                        val verificationMessage = verification.userMessage
                        if (verification.isValid) {
                            // installApk returns false on failure, and the ready state is shown
                            // only when it returns true.
                            val installed = UpdatePromptHelper.installApk(activity, targetApk)
                            if (installed) {
                                UpdatePromptHelper.showUpdateReadyState(
                                    activity,
                                    dialog,
                                    statusText,
                                    progressBar,
                                    primaryButton,
                                    secondaryButton,
                                    dismissOnOpen
                                )
                                return
                            }
                            val failedMessage = activity.getString(R.string.update_prompt_install_failed)
                            statusText.visibility = View.VISIBLE
                            progressBar.visibility = View.VISIBLE
                            progressBar.isIndeterminate = false
                            statusText.text = failedMessage
                            // coerceIn leaves 100 unchanged, so the bar shows full next to the
                            // failure text.
                            progressBar.progress = 100.coerceIn(1, 100)
                            Toast.makeText(activity, activity.getString(R.string.update_prompt_install_failed), Toast.LENGTH_LONG).show()
                            return
                        }
                        // A file that fails verification is deleted and its message shown, and
                        // with no return here control goes on to start a fresh download, which
                        // replaces the status text with the starting message.
                        targetApk.delete()
                        val fallbackMessage = verificationMessage ?: activity.getString(R.string.update_prompt_download_failed)
                        statusText.visibility = View.VISIBLE
                        progressBar.visibility = View.VISIBLE
                        progressBar.isIndeterminate = false
                        progressBar.progress = 0
                        statusText.text = fallbackMessage
                        Toast.makeText(activity, verificationMessage ?: activity.getString(R.string.update_prompt_download_failed), Toast.LENGTH_LONG).show()
                    }
                    // Both buttons are disabled and dimmed while downloading, so neither can be
                    // pressed until the helpers change their state.
                    primaryButton.isEnabled = false
                    primaryButton.alpha = 0.72f
                    primaryButton.text = activity.getString(R.string.update_prompt_button_downloading).uppercase(
                        Locale.ROOT
                    )
                    secondaryButton.isEnabled = false
                    secondaryButton.alpha = 0.55f
                    statusText.text = activity.getString(R.string.update_prompt_download_starting)
                    statusText.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    progressBar.isIndeterminate = false
                    progressBar.progress = 0
                    // The job is stored so the active check above rejects repeat taps, and
                    // lifecycleScope cancels it when the activity is destroyed.
                    UpdatePromptHelper.downloadJob = activity.lifecycleScope.launch {
                        UpdatePromptHelper.downloadUpdate(
                            activity,
                            appUpdateInfo,
                            statusText,
                            progressBar,
                            primaryButton,
                            dismissOnOpen,
                            secondaryButton,
                            dialog
                        )
                    }
                    return
                }
                // This is the path for anything that is not an .apk download.
                val targetUrl = updateUrl ?: APP_RELEASES_PAGE
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                // startActivity throws when no app can handle the intent, and that counts as a
                // failed open.
                val isUrlOpened = try {
                    activity.startActivity(fallbackIntent)
                    true
                } catch (e: Exception) {
                    false
                }
                if (isUrlOpened.not()) {
                    Toast.makeText(activity, activity.getString(R.string.update_prompt_open_failed), Toast.LENGTH_LONG).show()
                    return
                }
                // When dismissOnOpen is true, the dialog stays open after the browser starts.
                if (dismissOnOpen.not()) {
                    dialog.dismiss()
                }
            }
            else -> {
                val context = host as LaunchActivity
                val updateUrl = appUpdateInfo.updateUrl?.takeIf { it.isNotBlank() }
                val canInstallDownloadedApk = updateUrl
                    ?.substringBefore('?')
                    ?.endsWith(".apk", ignoreCase = true) == true
                if (canInstallDownloadedApk) {
                    val statusText = this.statusText!!
                    val progressBar = this.progressBar!!
                    // warmupJob on the activity plays the role that downloadJob plays in the
                    // shared branch.
                    if (context.warmupJob?.isActive == true) {
                        return
                    }
                    // The activity-owned file, verification, install and download methods replace
                    // the shared helper's ones in this branch.
                    val targetApk = context.buildUpdateApkFile(appUpdateInfo)
                    if (targetApk.exists()) {
                        val verification = context.verifyUpdateApk(targetApk, appUpdateInfo)
                        val verificationMessage = verification.userMessage
                        if (verification.isValid) {
                            val installed = context.installApk(targetApk)
                            if (installed) {
                                context.showUpdateReadyState(
                                    dialog = dialog,
                                    statusText = statusText,
                                    progressBar = progressBar,
                                    primaryButton = primaryButton,
                                    secondaryButton = secondaryButton,
                                    dismissOnOpen = dismissOnOpen
                                )
                                return
                            }
                            val failedMessage = context.getString(R.string.update_prompt_install_failed)
                            statusText.visibility = View.VISIBLE
                            progressBar.visibility = View.VISIBLE
                            progressBar.isIndeterminate = false
                            statusText.text = failedMessage
                            progressBar.progress = 100.coerceIn(1, 100)
                            Toast.makeText(context, context.getString(R.string.update_prompt_install_failed), Toast.LENGTH_LONG).show()
                            return
                        }
                        // Same order as the shared branch: delete, report, then fall through to a
                        // new download.
                        targetApk.delete()
                        val fallbackMessage = verificationMessage ?: context.getString(R.string.update_prompt_download_failed)
                        statusText.visibility = View.VISIBLE
                        progressBar.visibility = View.VISIBLE
                        progressBar.isIndeterminate = false
                        progressBar.progress = 0
                        statusText.text = fallbackMessage
                        Toast.makeText(context, verificationMessage ?: context.getString(R.string.update_prompt_download_failed), Toast.LENGTH_LONG).show()
                    }
                    primaryButton.isEnabled = false
                    primaryButton.alpha = 0.72f
                    primaryButton.text = context.getString(R.string.update_prompt_button_downloading).uppercase(
                        Locale.ROOT
                    )
                    secondaryButton.isEnabled = false
                    secondaryButton.alpha = 0.55f
                    statusText.text = context.getString(R.string.update_prompt_download_starting)
                    statusText.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    progressBar.isIndeterminate = false
                    progressBar.progress = 0
                    // Storing the job in warmupJob is what the active check at the top of this
                    // branch reads.
                    context.warmupJob = context.lifecycleScope.launch {
                        context.downloadUpdate(
                            appUpdateInfo = appUpdateInfo,
                            statusText = statusText,
                            progressBar = progressBar,
                            primaryButton = primaryButton,
                            secondaryButton = secondaryButton,
                            dismissOnOpen = dismissOnOpen,
                            dialog = dialog
                        )
                    }
                    return
                }
                val targetUrl = updateUrl ?: APP_RELEASES_PAGE
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                val isUrlOpened = try {
                    context.startActivity(fallbackIntent)
                    true
                } catch (e: Exception) {
                    false
                }
                if (isUrlOpened.not()) {
                    Toast.makeText(context, context.getString(R.string.update_prompt_open_failed), Toast.LENGTH_LONG).show()
                    return
                }
                if (dismissOnOpen.not()) {
                    // Closing goes through the activity's dismissal handler rather than dismiss,
                    // as in the update-dialog branch of the dialog listener.
                    context.onUpdateDialogDismissed(dialog)
                }
            }
        }
    }
}
