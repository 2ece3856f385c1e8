package app.auth

import android.widget.Toast
import app.account.AccountFragment
import app.download.AuthFailure
import app.download.DeviceLinkCoroutine
import com.lordedex.app.R
import kotlinx.coroutines.CoroutineScope

/**
 * Approves a TV pairing from this signed-in phone (auth/device/approve) and reports the outcome.
 * Nothing is shown once the fragment has left its activity.
 */
fun ApproveLinkTvCoroutine(fragment: AccountFragment, payload: ParsedDeviceLinkPayload): suspend CoroutineScope.() -> Unit = {
    val result = DeviceLinkCoroutine(fragment.serverApiRepository, payload.deviceCode, payload.userCode).approve()
    if (fragment.isAdded) {
        val message = if (result is AuthFailure) result.message else fragment.getString(R.string.account_link_tv_success)
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
