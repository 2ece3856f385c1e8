package app.auth2

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.auth.AppHelpers
import app.auth.DialogDismissListener2
import app.auth.EncodedStringTables
import app.auth.UserAuthTokenManager
import app.download.AuthFailure
import app.download.AuthSuccess
import app.download.requestAuthNonce
import app.download.execute
import app.download.startDeviceLink
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lordedex.app.R
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.data.model.AuthDeviceLinkStartRequest
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.ui.launch.LaunchActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The launch screen's background steps, picked by kind:
 * 0 prefetches a Google sign-in nonce (result: PrefetchedGoogleNonce or null),
 * 2 finishes a launch that completed while the crash prompt was open,
 * 3 continues past a failed bootstrap to the next screen, which then loads its own data,
 * 4 starts TV sign-in by device link (code + QR dialog, polled by DeviceLinkPoller),
 * 5 loads the update config (result: AppUpdateInfo or null),
 * 6 refreshes the cached profile of the signed-in user.
 */
class LaunchBootstrapTask<T>(
    private val activity: LaunchActivity,
    private val continuation: Any?,
    private val kind: Int
) : suspend (CoroutineScope) -> T {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): T = when (kind) {
        0 -> prefetchNonce()
        2 -> activity.completeLaunchProgress()
        3 -> continueWithoutBootstrap()
        4 -> startTvSignIn()
        5 -> loadUpdateConfig()
        6 -> refreshProfile()
        else -> throw IllegalArgumentException("Unknown launch task $kind")
    } as T

    private suspend fun prefetchNonce(): PrefetchedGoogleNonce? {
        val environment = UserAuthTokenManager.getDeviceInfo()
        val request = AuthNonceRequest(
            environment.appInstanceId,
            environment.deviceType,
            environment.uiMode,
            System.currentTimeMillis()
        )
        return when (val result = activity.authRepository.requestAuthNonce(request)) {
            is AuthSuccess -> activity.toPrefetchedNonce(result.data)
            is AuthFailure -> {
                Log.w("LaunchActivity", "Google auth nonce prefetch failed code=${result.responseCode}")
                null
            }
        }
    }

    private fun continueWithoutBootstrap() {
        val binding = activity.binding
        binding.layoutLaunchActions.visibility = View.GONE
        binding.progressLaunch.visibility = View.VISIBLE
        binding.tvLaunchProgressValue.visibility = View.VISIBLE
        activity.updateProgress(maxOf(activity.progressPercent, 96))
        // false: the next screen has no snapshot, so it must load the models itself.
        activity.proceedToNavigation(false)
    }

    private suspend fun startTvSignIn() {
        val environment = UserAuthTokenManager.getDeviceInfo()
        val request = AuthDeviceLinkStartRequest(environment.appInstanceId, environment.deviceType, environment.uiMode)
        when (val result = activity.authRepository.execute { startDeviceLink(activity.authRepository, request) }) {
            is AuthFailure -> activity.resetAuthState(result.message)
            is AuthSuccess -> if (!activity.isFinishing && !activity.isDestroyed) {
                showDeviceLinkDialog(result.data, environment)
            }
        }
    }

    private fun showDeviceLinkDialog(start: AuthDeviceLinkStartResponseData, environment: app.auth.AuthEnvironment) {
        activity.infoDialog?.dismiss()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_tv_auth)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val metrics = activity.resources.displayMetrics
        dialog.window?.setLayout((560 * metrics.density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val qrView = dialog.findViewById<ImageView>(R.id.ivTvAuthQr)
        val codeView = dialog.findViewById<TextView>(R.id.tvTvAuthCode)
        val statusView = dialog.findViewById<TextView>(R.id.tvTvAuthStatus)
        val cancel = dialog.findViewById<TextView>(R.id.btnTvAuthCancel)
        val qrPayload = start.verificationUriComplete?.takeIf { it.isNotBlank() } ?: start.verificationUri
        qrView.setImageBitmap(AppHelpers.createQrBitmap((200 * metrics.density).toInt(), qrPayload))
        codeView.text = start.userCode
        statusView.text = activity.getString(R.string.user_auth_tv_dialog_status_waiting, start.userCode)
        cancel.setOnClickListener { dialog.dismiss() }
        // Set by DeviceLinkPoller once the TV is linked, so the dismissal does not cancel the link.
        val linked = Ref.BooleanRef()
        dialog.setOnDismissListener(DialogDismissListener2(activity, linked, start, environment, 1))
        dialog.setOnShowListener { cancel.requestFocus() }
        activity.infoDialog = dialog
        dialog.show()
        activity.backgroundJob?.cancel()
        activity.backgroundJob = activity.lifecycleScope.launch {
            DeviceLinkPoller(start, linked, dialog, activity, environment, statusView).poll(this)
        }
    }

    companion object {
        /**
         * The system property lordedex.updateConfigUrl, when set, is the update config's address
         * (e.g. on the backend stand-in); otherwise the encoded one, which belongs to the built-in
         * backend, so with another backend in use there is no update check.
         */
        suspend fun loadUpdateConfig(): AppUpdateInfo? = withContext(Dispatchers.IO) {
            try {
                val url = System.getProperty("lordedex.updateConfigUrl")?.takeIf { it.isNotBlank() }
                    ?: EncodedStringTables.lazyDecoder2.value.takeIf {
                        ServerApiClient.BASE_URL == EncodedStringTables.lazyDecoder0.value
                    }
                    ?: return@withContext null
                val client = ServerApiClient.newApiHttpClientBuilder().build()
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body?.string()
                    if (!response.isSuccessful || body.isNullOrBlank()) {
                        Log.w("LaunchActivity", "Update config unavailable code=${response.code}")
                        return@withContext null
                    }
                    // The config may come bare or wrapped in the backend's {"data": ...} envelope.
                    val json = JsonParser.parseString(body).asJsonObject
                    val payload = json.get("data")?.takeIf { it.isJsonObject } ?: json
                    Gson().fromJson(payload, AppUpdateInfo::class.java)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("LaunchActivity", "Update config check failed", e)
                null
            }
        }
    }

    private suspend fun refreshProfile() {
        try {
            val response = withContext(Dispatchers.IO) { activity.authRepository.privateApi.getCurrentUser() }
            val user = response.data
            if (response.code == 200 && user != null && user.isAuthenticated) {
                activity.preferenceManager.saveAuthUser(user)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("LaunchActivity", "Background profile fetch failed", e)
        }
    }
}
