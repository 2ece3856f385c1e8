package app.auth

import androidx.appcompat.app.AppCompatActivity
import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.lordedex.app.R
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The background coroutine that downloads, verifies, and triggers the
 * installer.
 *
 * Sequence after download completes:
 * 1. The background task finishes and returns the downloaded file, or null.
 * 2. `verifyUpdateApk()` checks the file.
 * 3. If valid: try to launch the installer.
 * 4. If installer launches: show "ready to install".
 * 5. If installer fails: show "install failed".
 * 6. If verification fails: delete the bad file and show an error.
 *
 * Mode 0 uses the helpers in [UpdateInstaller]; any other mode uses the
 * [LaunchActivity] methods.
 */
suspend fun updateDownloadCoroutine(
        startedByUser: Int,
        context: AppCompatActivity,
        update: AppUpdateInfo,
        statusView: TextView,
        progressBar: ProgressBar,
        primaryButton: TextView,
        forceUpdate: Boolean,
        secondaryButton: TextView,
        dialog: Dialog,
) {
    // Any non-zero startedByUser maps to mode 1 here, while the background task below gets mode 2
    // instead.
    val progressUpdater = ProgressInvoker(context, statusView, progressBar, if (startedByUser == 0) 0 else 1)

    // ================================================================
    // PHASE 2: DOWNLOAD THE APK
    // ================================================================

    val pickedFile = withContext(
            Dispatchers.IO,
            AppBackgroundTask(update, context, progressUpdater, null, if (startedByUser == 0) 0 else 2)
    )
    // Download failed entirely? Show error and exit.
    if (pickedFile == null) {
        // Failure state: a determinate bar at 0 with the error text, and the primary button
        // re-enabled with its update label.
        val message = context.getString(R.string.update_prompt_download_failed)
        statusView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = false
        progressBar.progress = 0
        statusView.text = message
        primaryButton.isEnabled = true
        primaryButton.alpha = 1.0f
        val updateText =
        context.getString(if (forceUpdate) R.string.update_prompt_button_force_update else R.string.update_prompt_button_update)
        // Locale.ROOT keeps the uppercasing independent of the device locale, e.g. Turkish dotted
        // i.
        primaryButton.text = updateText.uppercase(Locale.ROOT)
        // On a forced update the secondary button is left untouched, so only the primary action is
        // offered.
        if (!forceUpdate) {
            secondaryButton.isEnabled = true
            secondaryButton.alpha = 1.0f
        }
        Toast.makeText(context, context.getString(R.string.update_prompt_download_failed), Toast.LENGTH_LONG).show()
        return
    }

    // ================================================================
    // PHASE 3: VERIFY THE APK
    // ================================================================

    val verification = verifyUpdateApk(context, pickedFile, update)
    // Verification failed? Delete file and show error.
    if (!verification.isValid) {
        // Removes the rejected file before reporting; the delete result is not checked.
        pickedFile.delete()
        // The verifier's own message wins; the generic download-failed text is used only when it
        // gives none.
        val message = verification.userMessage
                ?: context.getString(R.string.update_prompt_download_failed)
        statusView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = false
        progressBar.progress = 0
        statusView.text = message
        primaryButton.isEnabled = true
        primaryButton.alpha = 1.0f
        val updateText2 =
        context.getString(if (forceUpdate) R.string.update_prompt_button_force_update else R.string.update_prompt_button_update)
        primaryButton.text = updateText2.uppercase(Locale.ROOT)
        if (!forceUpdate) {
            secondaryButton.isEnabled = true
            secondaryButton.alpha = 1.0f
        }
        Toast.makeText(context, verification.userMessage
                        ?: context.getString(R.string.update_prompt_download_failed), Toast.LENGTH_LONG).show()
        return
    }

    // ================================================================
    // PHASE 4: LAUNCH THE INSTALLER
    // ================================================================

    val downloadComplete = context.getString(R.string.update_prompt_download_complete)
    // The bar is set full before the installer attempt; an install failure keeps it at 100 and
    // only swaps the text.
    updateProgressState(statusView, progressBar, 100, downloadComplete)
    // Try to launch Android's package installer
    val installed =
            if (startedByUser == 0) {
                // Mode 0 uses UpdateInstaller; other modes cast the context to LaunchActivity.
                UpdateInstaller.launchInstaller(context, pickedFile)
            } else {
                (context as LaunchActivity).installApk(pickedFile)
            }
    // False means the installer could not be started, not that installation itself failed.
    if (!installed) {
        // Installer failed to launch — show error.
        val installFailed = context.getString(R.string.update_prompt_install_failed)
        updateProgressState(statusView, progressBar, 100, installFailed)
        primaryButton.isEnabled = true
        primaryButton.alpha = 1.0f
        val updateText3 =
        context.getString(if (forceUpdate) R.string.update_prompt_button_force_update else R.string.update_prompt_button_update)
        primaryButton.text = updateText3.uppercase(Locale.ROOT)
        if (!forceUpdate) {
            secondaryButton.isEnabled = true
            secondaryButton.alpha = 1.0f
        }
        Toast.makeText(context, context.getString(R.string.update_prompt_install_failed), Toast.LENGTH_LONG).show()
        return
    }

    // ================================================================
    // PHASE 5: SHOW "READY TO INSTALL" STATE
    // ================================================================

    // Installer was launched successfully — switch the dialog to the
    // ready-to-install state.
    if (startedByUser == 0) {
        // Reached only after the installer started, so the dialog switches to the ready-to-install
        // state.
        UpdateInstaller.showReadyToInstall(context, dialog, statusView, progressBar, primaryButton, secondaryButton, forceUpdate)
    } else {
        (context as LaunchActivity).showUpdateReadyState(
            dialog,
            statusView,
            progressBar,
            primaryButton,
            secondaryButton,
            forceUpdate,
        )
    }
}
