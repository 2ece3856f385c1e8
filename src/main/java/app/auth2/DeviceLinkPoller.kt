/*
 * Polls a device-link authorization until it is approved, reaches an end state, or the dialog
 * closes, then trades the grant for a token and signs the user in. poll loops while the scope is
 * active, the shared stopped flag is false and the dialog is showing, and it sleeps one interval
 * before each status check. An approved status that carries a grant token leads to an exchange
 * call. The returned token is saved with the app instance id and device type, and then the dialog
 * is dismissed and the launch sequence restarts. Every outcome is reported through statusView.
 */
package app.auth2

import android.app.Dialog
import android.widget.TextView
import app.auth.AuthEnvironment
import app.auth.UserAuthTokenManager
import app.download.AuthFailure
import app.download.AuthResult
import app.download.AuthSuccess
import app.download.DeviceLinkCoroutine
import app.download.exchangeDeviceLink
import app.download.execute
import com.lordedex.app.R
import com.lordedex.app.data.model.AuthDeviceLinkExchangeRequest
import com.lordedex.app.data.model.AuthDeviceLinkExchangeResponseData
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.data.model.AuthDeviceLinkStatusResponseData
import com.lordedex.app.data.model.toCurrentUser
import com.lordedex.app.ui.launch.LaunchActivity
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class DeviceLinkPoller(
    private val startResponse: AuthDeviceLinkStartResponseData,
    private val stopped: Ref.BooleanRef,
    private val dialog: Dialog,
    private val activity: LaunchActivity,
    private val linkParams: AuthEnvironment,
    private val statusView: TextView
) {
    suspend fun poll(scope: CoroutineScope) {
        val appInstanceId = linkParams.appInstanceId
        val deviceType = linkParams.deviceType
        // Poll no faster than every 3 seconds
        val pollDelayMs = max(3, startResponse.intervalSeconds).toLong() * 1000L
        // All three conditions are checked again each round, so dismissing the dialog or setting
        // stopped elsewhere ends the loop after the current delay and request.
        while (scope.isActive && !stopped.element && dialog.isShowing) {
            // The delay comes first, so the first status check happens one full interval after
            // polling starts.
            delay(pollDelayMs)
            val statusResult = activity.authRepository.execute { DeviceLinkCoroutine(activity.authRepository, startResponse.deviceCode, appInstanceId).getStatus() as AuthResult<*> }
            when (statusResult) {
                is AuthSuccess -> {
                    val resp = statusResult.value as AuthDeviceLinkStatusResponseData
                    // Normalized so that a status such as " Approved " matches "approved".
                    val normalizedStatus = resp.status.trim().lowercase(Locale.ROOT)
                    // Either the boolean flag or any of the three status words counts as approval.
                    val approved = resp.approved || normalizedStatus == "approved" || normalizedStatus == "linked" || normalizedStatus == "completed"
                    if (approved) {
                        val grantToken = resp.grantToken?.trim().orEmpty()
                        // An approval without a grant token is handled like a pending one: it
                        // falls through to the waiting text and polling continues.
                        if (!grantToken.isBlank()) {
                            val exchangeResult = activity.authRepository.execute {
                                exchangeDeviceLink(activity.authRepository, AuthDeviceLinkExchangeRequest(grantToken, appInstanceId, deviceType, linkParams.uiMode))
                            }
                            when (exchangeResult) {
                                is AuthSuccess -> {
                                    val exchange = exchangeResult.value as AuthDeviceLinkExchangeResponseData
                                    val authUser = exchange.toCurrentUser()
                                    // A successful call that yields no authenticated user or no
                                    // token info is shown as a terminal status, and polling ends
                                    // without saving anything.
                                    if (!authUser.isAuthenticated || exchange.tokenInfo == null) {
                                        statusView.text = activity.getString(R.string.user_auth_tv_dialog_status_terminal, resp.status)
                                        return
                                    }
                                    // Raised before saving and dismissing, so the loop guard and
                                    // any other holder of the same Ref see the link as finished.
                                    stopped.element = true
                                    exchange.tokenInfo?.let { UserAuthTokenManager.saveToken(it, appInstanceId, deviceType, exchange.user?.id, exchange.user?.email) }
                                    activity.preferenceManager.saveAuthUser(authUser)
                                    statusView.text = activity.getString(R.string.user_auth_tv_dialog_status_linked)
                                    dialog.dismiss()
                                    activity.startLaunchSequence()
                                    return
                                }
                                is AuthFailure -> {
                                    // An exchange failure ends polling. A status failure does not.
                                    statusView.text = exchangeResult.message
                                    return
                                }
                            }
                        }
                        statusView.text = activity.getString(R.string.user_auth_tv_dialog_status_waiting, startResponse.userCode)
                    } else if (normalizedStatus == "expired" || normalizedStatus == "rejected" || normalizedStatus == "denied" || normalizedStatus == "cancelled") {
                        statusView.text = activity.getString(R.string.user_auth_tv_dialog_status_terminal, resp.status)
                        return
                    } else {
                        statusView.text = activity.getString(R.string.user_auth_tv_dialog_status_waiting, startResponse.userCode)
                    }
                }
                is AuthFailure -> {
                    // A failed status request only shows its message, and the loop keeps polling.
                    statusView.text = statusResult.message
                }
            }
        }
    }
}
