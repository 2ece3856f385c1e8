package app.account

import android.app.Dialog
import android.view.View

/**
 * Buttons of the "link TV" dialog: kind 0 scans the TV's QR code, any other kind opens manual
 * code entry. Both close the dialog first.
 */
class TvLinkClickListener(
    private val dialog: Dialog,
    private val host: AccountFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        when (kind) {
            0 -> host.scanTvCode()
            else -> host.showManualLinkDialog()
        }
    }
}
