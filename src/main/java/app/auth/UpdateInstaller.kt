package app.auth

import androidx.appcompat.app.AppCompatActivity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import app.bridge.DelegateWrapper
import com.lordedex.app.R
import com.lordedex.app.data.model.AppUpdateInfo
import kotlinx.coroutines.Job
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern

/** Contains helper methods for Download Latest APK feature */
object UpdateInstaller {
    var updateJob: Job? = null

    val updateDispatcher = DelegateWrapper(23)

    /**
     * Shows the ready-to-install state in the update dialog.
     */
    fun showReadyToInstall(
            context: AppCompatActivity,
            dialog: Dialog,
            statusView: TextView,
            progressBar: ProgressBar,
            primaryButton: TextView,
            secondaryButton: TextView,
            forceUpdate: Boolean,
    ) {
        // Full bar plus an install-now primary button; the dialog stays open.
        val message = context.getString(R.string.update_prompt_download_ready_to_install)
        updateProgressState(statusView, progressBar, 100, message)
        primaryButton.isEnabled = true
        primaryButton.alpha = 1.0f
        val installNowText = context.getString(R.string.update_prompt_button_install_now)
        primaryButton.text = installNowText.uppercase(Locale.ROOT)
        // The close button is offered only when the update is not forced; a forced update leaves
        // its listener unchanged.
        if (!forceUpdate) {
            secondaryButton.isEnabled = true
            secondaryButton.alpha = 1.0f
            secondaryButton.text = context.getString(R.string.update_prompt_button_close).uppercase(Locale.ROOT)
            secondaryButton.setOnClickListener { dialog.dismiss() }
        }
    }

    /**
     * Launches Android's system Package Installer to install the APK.
     */
    fun launchInstaller(context: AppCompatActivity, apkFile: File): Boolean {
        // Convert File to Uri via FileProvider
        val contentUri:
        Uri =
                FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider", // Must match manifest
                        apkFile
                )

        // Build the installation intent
        val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    // The APK MIME type makes ACTION_VIEW resolve to the package installer.
                    setDataAndType(contentUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)  // Let installer read file
                    // NEW_TASK lets startActivity work when the context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
        // Any exception, such as no activity handling the intent, yields false instead of
        // propagating; the caller then shows install-failed.
        return try {
            context.startActivity(intent)
            true  // Installer opened.
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Builds the file path where the downloaded APK will be saved.
     * The file is stored in an "updates" folder inside the app's external downloads directory.
     * @return A File object pointing to the APK location (not yet downloaded).
     */
    fun buildApkFile(context: AppCompatActivity, update: AppUpdateInfo): File {
        // App-scoped external storage (no extra permission needed)
        val base =
                File(
                        context.getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS
                        ),
                        "updates"
                )

        // Determine the version name for the file name (prefer VersionName, fallback to VersionCode)
        val versionName = update.latestVersionName?.takeIf { !it.isBlank() }
                ?: update.latestVersionCode.toString()

        // Build a per-update file name from a hash of the update URL
        val urlNormalized = update.updateUrl?.trim().orEmpty().ifEmpty { "no-update-url" }
        // SHA-256 of the trimmed URL, cut to 10 hex chars. The same URL always gives the same
        // name, so a repeat download reuses the path. A null or blank URL hashes "no-update-url".
        val fingerprint = MessageDigest.getInstance("SHA-256").let { md ->
            val digest = md.digest(urlNormalized.toByteArray(Charsets.UTF_8))
            // "%02x" keeps leading zeros, e.g. byte 0x0A becomes "0a", so every byte is two chars.
            digest.joinToString(separator = "") { b -> "%02x".format(b) }
                    .take(10) // short fingerprint
        }

        // Sanitize version and build final name: LordeDex-update-v{version}-{fingerprint}.apk
        val safeVersion = Pattern.compile("[^A-Za-z0-9._-]").matcher(versionName).replaceAll("_")
        // Example: version "2.1 beta/3" becomes "LordeDex-update-v2.1_beta_3-" plus 10 hex chars
        // plus ".apk".
        val fileName = StringBuilder()
                .append("LordeDex-update-v")
                .append(safeVersion)
                .append('-')
                .append(fingerprint)
                .append(".apk")
                .toString()

        // Only a path; neither the folder nor the file is created here.
        return File(base, fileName)
    }
}
