/*
 * Routes a click on one account-menu entry to its destination, chosen by the action code given at
 * construction. Codes open a help page in a browser, start the premium, settings or feedback
 * screens, or build a dialog for linking a TV. Two codes unmask a channel address with decodeLink
 * and pass it to the host fragment's openChannelLink. History and favorites are shown inside the
 * TV main activity when the host sits in one, and as standalone activities otherwise. Any code
 * outside 0 to 7 falls through to feedback.
 */
package app.account

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import app.auth.AppHelpers
import app.auth.DialogDismissListener
import app.auth.EncodedStringTables
import app.history.HistoryFragment
import app.tv.ui.TvMainFocusRunnable
import app.ui.favorite.FavoriteFragment
import com.lordedex.app.R
import com.lordedex.app.ui.favorite.FavoriteActivity
import com.lordedex.app.ui.feedback.FeedbackActivity
import com.lordedex.app.ui.history.HistoryActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import com.lordedex.app.ui.settings.SettingsActivity

/**
 * One listener is made per menu entry. Most branches call requireContext, which throws
 * IllegalStateException when the host fragment is not attached.
 */
class MenuItemClickListener(private val host: AccountFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppHelpers.helpPageUrl))
                // A device with no app for the help URL throws ActivityNotFoundException, which is
                // caught so the user sees a toast instead of a crash.
                try {
                    host.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(host.requireContext(), host.getString(R.string.account_help_open_failed), Toast.LENGTH_SHORT).show()
                }
            }
            // Only the first 3 arrays of the telegram table are joined, and any later arrays are
            // ignored.
            1 -> host.openChannelLink(
                R.string.account_channel_telegram_title,
                R.string.account_channel_telegram_subtitle,
                decodeLink(EncodedStringTables.telegramParts, 3)
            )
            2 -> host.startActivity(PremiumPackagesActivity.createIntent(host.requireContext()))
            3 -> {
                // When the fragment has no activity, the click does nothing and no dialog is
                // built.
                val activityCtx = host.activity ?: return
                val dialog = Dialog(activityCtx)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_account_tv_link)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The dialog is 92% of the screen width, truncated to whole pixels. For example, a
                // 1080-pixel-wide display gives 0.92 × 1080 = 993.6, so the dialog is 993 pixels
                // wide.
                dialog.window?.setLayout((host.resources.displayMetrics.widthPixels * 0.92f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                val scan = dialog.findViewById<TextView>(R.id.btnAccountTvLinkScan)
                val manual = dialog.findViewById<TextView>(R.id.btnAccountTvLinkManual)
                val close = dialog.findViewById<TextView>(R.id.btnAccountTvLinkClose)
                // The scan and manual buttons share one listener class, told apart by 0 and 1, and
                // each is handed both the dialog and the host.
                scan.setOnClickListener(TvLinkClickListener(dialog, host, 0))
                manual.setOnClickListener(TvLinkClickListener(dialog, host, 1))
                close.setOnClickListener(DialogDismissListener(dialog, 5))
                dialog.show()
            }
            // Here the first 5 arrays of the whatsapp table are joined.
            4 -> host.openChannelLink(
                R.string.account_channel_whatsapp_title,
                R.string.account_channel_whatsapp_subtitle,
                decodeLink(EncodedStringTables.whatsappParts, 5)
            )
            5 -> host.startActivity(Intent(host.requireContext(), SettingsActivity::class.java))
            6 -> {
                // The safe cast yields null for any other activity type, which then takes the
                // standalone-activity path.
                val activity = host.activity as? TvMainActivity
                if (activity != null) {
                    activity.showFragment(HistoryFragment(), "HISTORY_FRAGMENT")
                    // post queues the focus step to run after the current click handling returns,
                    // not during it.
                    activity.binding.contentView.post(TvMainFocusRunnable(activity, 1))
                } else {
                    host.startActivity(Intent(host.requireContext(), HistoryActivity::class.java))
                }
            }
            7 -> {
                val activity = host.activity as? TvMainActivity
                if (activity != null) {
                    activity.showFragment(FavoriteFragment(), "FAVORITE_FRAGMENT")
                    activity.binding.contentView.post(TvMainFocusRunnable(activity, 0))
                } else {
                    host.startActivity(Intent(host.requireContext(), FavoriteActivity::class.java))
                }
            }
            else -> host.startActivity(Intent(host.requireContext(), FeedbackActivity::class.java))
        }
    }

    // Joins the first `count` masked parts and XORs them with the repeating 9-entry key.
    private fun decodeLink(parts: Array<IntArray>, count: Int): String {
        var size = 0
        // The first pass sums the part lengths so the output array is allocated once at its exact
        // size. For example, parts of 4 and 7 values give 11 bytes.
        for (index in 0 until count) {
            size += parts[index].size
        }
        val bytes = ByteArray(size)
        var pos = 0
        for (index in 0 until count) {
            for (value in parts[index]) {
                // pos runs across all parts, so the key index does not restart for each part. With
                // a 4-value first part, the second part starts at key[4], and the 10th byte
                // overall wraps back to key[0]. toByte keeps only the low 8 bits.
                bytes[pos] = (value xor EncodedStringTables.key[pos % 9]).toByte()
                pos++
            }
        }
        // Malformed UTF-8 sequences become replacement characters rather than raising an error.
        return String(bytes, Charsets.UTF_8)
    }
}
