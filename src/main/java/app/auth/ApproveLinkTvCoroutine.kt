package app.auth

import android.widget.Toast
import app.account.AccountFragment
import app.download.AuthFailure
import app.download.DeviceLinkCoroutine
import app.download.ServerApiRepository
import app.download.execute
import com.lordedex.app.R
import kotlinx.coroutines.CoroutineScope

/**
 * Approves a TV pairing from this signed-in phone (auth/device/approve) and reports the outcome;
 * a refused code (unknown, expired, used) shows the server's message. Nothing is shown once the
 * fragment has left its activity. continuation and kind are the caller's selector, unused here.
 */
fun ApproveLinkTvCoroutine(fragment: AccountFragment, payload: ParsedDeviceLinkPayload, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit = {
    val repository = ServerApiRepository()
    val result = repository.execute { DeviceLinkCoroutine(repository, payload.deviceCode, payload.userCode).approve() }
    if (fragment.isAdded) {
        val message = if (result is AuthFailure) result.message else fragment.getString(R.string.account_link_tv_success)
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
