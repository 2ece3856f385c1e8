package com.lordedex.app.auth2

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.auth.CrashReporter
import com.lordedex.app.R
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.launch

/**
 * Buttons of LaunchActivity's crash report prompt: action 0 sends the stored report, any other
 * action drops it. Either way the launch continues at once; the upload runs in the process scope,
 * so leaving the launch screen does not cancel it.
 */
class CrashPromptClickListener(private val activity: LaunchActivity, private val action: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val appContext = activity.applicationContext
        if (action == 0) {
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                val sent = CrashReporter.sendPendingReport(appContext)
                Toast.makeText(
                    appContext,
                    appContext.getString(if (sent) R.string.crash_report_sent else R.string.crash_report_send_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            CrashReporter.clearPendingReport(appContext)
        }
        activity.resumeAfterCrashPrompt()
    }
}
