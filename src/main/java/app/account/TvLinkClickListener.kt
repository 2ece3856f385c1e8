package app.account

import android.app.Dialog
import android.view.View
import com.lordedex.app.ui.main.TvMainActivity

/**
 * The link-TV dialog's buttons (MenuItemClickListener 3): 0 scans the code where the host has the
 * scanner (a TV host, as the Link TV button has it), anything else types it in.
 */
class TvLinkClickListener(private val dialog: Dialog, private val host: AccountFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        val activity = host.activity as? TvMainActivity
        if (action == 0 && activity != null) activity.showQrAuthScreen(isLoginFlow = false) else host.showManualLinkDialog()
    }
}
