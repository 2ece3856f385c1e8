/*
 * Fetches account status, logs out and loads payment plans, turning each server response into a
 * success or failure result object. The constructor receiver is untyped and each method casts it
 * to the API holder it needs, so the caller must pass an object that matches the method it calls.
 * Logout first needs a valid stored token and fails locally without one.
 */
package app.download

import android.content.Context
import app.auth.AppHelpers
import app.auth.UserAuthTokenManager as AuthTokenStore
import app.session.TokenInfo
import app.work2.ApiClientHolder
import com.lordedex.app.R
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.AuthLogoutRequest
import com.lordedex.app.data.model.AuthLogoutResponseData

/**
 * A receiver of the wrong type makes the cast in any method throw ClassCastException.
 */
class AccountCoroutine(private val receiver: Any) {
    suspend fun getAccountStatus(): Any {
        val serverApiService: ServerApiService = (receiver as ServerApiRepository).privateApi
        val response = serverApiService.getAccountStatus()
        // A 200 response with null data is still reported as AuthFailure carrying code 200.
        if (response.code == 200 && response.data != null) {
            return AuthSuccess(response.data)
        }
        return AuthFailure(response.code, response.message)
    }

    suspend fun logout(): Any {
        val tokenInfo: TokenInfo? = AuthTokenStore.fetchValidToken(false)
        if (tokenInfo == null) {
            val context: Context = AppHelpers.context
                ?: throw IllegalStateException("AppText.install(context) harus dipanggil sebelum resource string dipakai.")
            val message = context.getString(R.string.user_auth_error_access_token_missing)
            // No token means no request is sent; a locally built 401 failure is returned instead.
            return AuthFailure(401, message)
        }

        val serverApiService: ServerApiService = (receiver as ServerApiRepository).publicApi
        val response = serverApiService.logoutCurrentUserDirect(tokenInfo.accessToken, AuthLogoutRequest())
        if (response.code == 200) {
            // A 200 response with no body counts as success, with a default
            // AuthLogoutResponseData(true) in place of the data.
            var it = response.data as AuthLogoutResponseData?
            if (it == null) {
                it = AuthLogoutResponseData(true)
            }
            return AuthSuccess(it)
        }
        return AuthFailure(response.code, response.message)
    }

    suspend fun getPaymentPlans(): Any {
        // Unlike the other two methods, this one casts to ApiClientHolder and returns ApiSuccess
        // or ApiFailure.
        val serverApiService = (receiver as ApiClientHolder).api as ServerApiService
        val response = serverApiService.getPaymentPlans()
        if (response.code == 200 && response.data != null) {
            return ApiSuccess(response.data)
        }
        return ApiFailure(response.code, response.message)
    }
}
