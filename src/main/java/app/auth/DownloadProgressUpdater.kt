package app.auth

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import com.lordedex.app.R
import com.lordedex.app.ui.launch.LaunchActivity

/**
 * Handles UI updates per download progress
 */
class DownloadProgressUpdater(
        private val totalBytes: Long,  // ← Total file size in bytes
        private val downloadedBytes: Long,  // ← Downloaded so far in bytes
        private val statusView: TextView,  // ← The status text
        private val progressBar: ProgressBar,  // ← The progress bar
        private val context: Context,  // ← For string resources
        private val mode: Int  // ← 0: plain activity, otherwise a LaunchActivity
) : Runnable {
    override fun run() {
        // Mode 0 passes the context as a plain Context; any other mode casts it to LaunchActivity,
        // which throws ClassCastException if it is not one.
        when (mode) {
            0 -> updateDownloadProgress(context)
            else -> updateDownloadProgress(context as LaunchActivity)
        }
    }

    private fun updateDownloadProgress(context: Context) {
        if (totalBytes > 0) {
            // Integer percent, truncated and clamped to 1..100, e.g. 50 of 200 bytes gives 25, 199
            // of 200 gives 99; nothing downloaded yet still shows 1.
            val percent = (if (downloadedBytes <= 0) 1L else downloadedBytes * 100L / totalBytes).toInt()
                .coerceIn(1, 100)
            val progressMessage = context.getString(R.string.update_prompt_download_progress_known, percent)
            updateProgressState(statusView, progressBar, percent, progressMessage)
        } else {
            // Total size unknown: show the downloaded amount without a percentage
            val progressMessage = context.getString(R.string.update_prompt_download_progress_unknown)
            updateDownloadProgress(statusView, progressBar, downloadedBytes, progressMessage)
        }
    }
}
