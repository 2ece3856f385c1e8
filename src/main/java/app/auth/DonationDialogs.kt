package app.auth

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.playback.AppPreferences
import com.lordedex.app.R
import kotlin.jvm.internal.Ref

/**
 * The donation reminder: asks once to support the app and, on "Dukung", opens the donation screen
 * (HostRunnable kind 0) after the dialog closes. Dismissing it in any way marks it shown
 * (DialogDismissListener2 kind 0).
 */
object DonationDialogs {
    /**
     * Foreground session (AppForegroundObserver.startCount) in which the last prompt appeared; the
     * reminder waits for another session. LaunchActivity sets it after the crash prompt.
     */
    @JvmStatic
    var lastShownSession = -1

    /**
     * Shows the reminder when it was never shown, the account does not hide donation popups and no
     * prompt appeared in this session yet. Returns true when the dialog took over the screen;
     * onDismissed then runs when it closes without opening the donation screen.
     */
    fun maybeShowDonationReminder(
        activity: AppCompatActivity,
        preferenceManager: AppPreferences,
        onDismissed: (() -> Unit)?
    ): Boolean {
        if (preferenceManager.videoPrefs.getBoolean("donation_reminder_shown", false)) return false
        if (preferenceManager.getAccessRights().hideDonationPopup) return false
        if (lastShownSession == AppForegroundObserver.startCount) return false
        if (activity.isFinishing || activity.isDestroyed) return false
        showDialog(activity, preferenceManager, onDismissed)
        return true
    }

    /** Shows the reminder now, whatever was shown before. */
    @JvmStatic
    fun show(host: AppCompatActivity) {
        showDialog(host, AppPreferences(host), null)
    }

    private fun showDialog(activity: AppCompatActivity, preferenceManager: AppPreferences, onDismissed: (() -> Unit)?) {
        lastShownSession = AppForegroundObserver.startCount
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_donation_reminder)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val metrics = activity.resources.displayMetrics
        val width = if (preferenceManager.getDisplayMode() == "tv") {
            (460 * metrics.density).toInt()
        } else {
            (metrics.widthPixels * 0.88f).toInt()
        }
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Set by the support button; read by the dismiss listener.
        val supportChosen = Ref.BooleanRef()
        val support = dialog.findViewById<TextView>(R.id.btnDonationSupport)
        val later = dialog.findViewById<TextView>(R.id.btnDonationLater)
        support.setOnClickListener {
            supportChosen.element = true
            dialog.dismiss()
        }
        later.setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener(DialogDismissListener2(preferenceManager, supportChosen, activity, onDismissed, 0))
        dialog.setOnShowListener { support.requestFocus() }
        dialog.show()
    }
}
