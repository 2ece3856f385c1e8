package app.auth

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.ui.launch.LaunchActivity
import java.io.File
import kotlinx.coroutines.Job

/**
 * The update steps of the shared update prompt (UpdatePromptClickListener source 0), under the
 * names the prompt calls them by: the work is done by UpdateInstaller and updateDownloadCoroutine.
 */
object UpdatePromptHelper {
    /** The running APK download; one at a time. */
    var downloadJob: Job?
        get() = UpdateInstaller.updateJob
        set(value) {
            UpdateInstaller.updateJob = value
        }

    fun buildUpdateApkFile(activity: AppCompatActivity, info: AppUpdateInfo): File =
        UpdateInstaller.buildApkFile(activity, info)

    fun installApk(activity: AppCompatActivity, apkFile: File): Boolean =
        UpdateInstaller.launchInstaller(activity, apkFile)

    fun showUpdateReadyState(
        activity: AppCompatActivity,
        dialog: Dialog,
        statusText: TextView,
        progressBar: ProgressBar,
        primaryButton: TextView,
        secondaryButton: TextView,
        forceUpdate: Boolean
    ) = UpdateInstaller.showReadyToInstall(activity, dialog, statusText, progressBar, primaryButton, secondaryButton, forceUpdate)

    suspend fun downloadUpdate(
        activity: AppCompatActivity,
        info: AppUpdateInfo,
        statusText: TextView,
        progressBar: ProgressBar,
        primaryButton: TextView,
        forceUpdate: Boolean,
        secondaryButton: TextView,
        dialog: Dialog
    ) = updateDownloadCoroutine(0, activity, info, statusText, progressBar, primaryButton, forceUpdate, secondaryButton, dialog)
}

/** verifyUpdateApk with the context as receiver. */
internal fun Context.verifyUpdateApk(apkFile: File, updateInfo: AppUpdateInfo): ApkVerificationResult =
    verifyUpdateApk(this, apkFile, updateInfo)

/** LaunchActivity's download of the update APK (updateDownloadCoroutine mode 1). */
internal suspend fun LaunchActivity.downloadUpdate(
    appUpdateInfo: AppUpdateInfo,
    statusText: TextView,
    progressBar: ProgressBar,
    primaryButton: TextView,
    secondaryButton: TextView,
    dismissOnOpen: Boolean,
    dialog: Dialog
) = updateDownloadCoroutine(1, this, appUpdateInfo, statusText, progressBar, primaryButton, dismissOnOpen, secondaryButton, dialog)

/** LaunchActivity.showUpdateReadyState with the prompt's argument names. */
internal fun LaunchActivity.showUpdateReadyState(
    dialog: Dialog,
    statusText: TextView,
    progressBar: ProgressBar,
    primaryButton: TextView,
    secondaryButton: TextView,
    dismissOnOpen: Boolean
) = showUpdateReadyState(dialog, statusText, progressBar, primaryButton, secondaryButton, dismissOnOpen)
