/*
 * Wraps single server calls into result values. Each function makes one call and turns the
 * response envelope into a success holding the data, or a failure holding the code and message.
 * The five auth functions call through repo.publicApi. getPaymentStatus first casts holder.api to
 * ServerApiService. All of them share one success rule, so any change to what counts as success
 * must be made in every function alike.
 */
package app.download

import app.work2.ApiClientHolder
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.AuthDeviceLinkExchangeRequest
import com.lordedex.app.data.model.AuthDeviceLinkExchangeResponseData
import com.lordedex.app.data.model.AuthDeviceLinkStartRequest
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.data.model.AuthLoginResponseData
import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.AuthNonceResponseData
import com.lordedex.app.data.model.AuthRefreshTokenRequest
import com.lordedex.app.data.model.AuthRefreshTokenResponseData
import com.lordedex.app.data.model.GoogleAccountLoginRequest
import com.lordedex.app.data.model.PaymentOrderData

/**
 * A success needs both code 200 and non-null data. A 200 reply with null data becomes
 * AuthFailure(200, message), so callers cannot treat code 200 alone as success.
 */
suspend fun exchangeDeviceLink(repo: ServerApiRepository, req: AuthDeviceLinkExchangeRequest): AuthResult<AuthDeviceLinkExchangeResponseData> {
    val r = repo.publicApi.exchangeDeviceLink(req)
    if (r.code == 200 && r.data != null) {
        return AuthSuccess(r.data)
    } else {
        return AuthFailure(r.code, r.message)
    }
}

suspend fun issueAuthNonce(repo: ServerApiRepository, req: AuthNonceRequest): AuthResult<AuthNonceResponseData> {
    val r = repo.publicApi.issueAuthNonce(req)
    if (r.code == 200 && r.data != null) {
        return AuthSuccess(r.data)
    } else {
        return AuthFailure(r.code, r.message)
    }
}

suspend fun loginWithGoogleAccount(repo: ServerApiRepository, req: GoogleAccountLoginRequest): AuthResult<AuthLoginResponseData> {
    val r = repo.publicApi.loginWithGoogleAccount(req)
    if (r.code == 200 && r.data != null) {
        return AuthSuccess(r.data)
    } else {
        return AuthFailure(r.code, r.message)
    }
}

/**
 * The same rule holds for refreshes: a reply with code 401, for example, comes back as
 * AuthFailure(401, message).
 */
suspend fun refreshPrimaryToken(repo: ServerApiRepository, req: AuthRefreshTokenRequest): AuthResult<AuthRefreshTokenResponseData> {
    val r = repo.publicApi.refreshPrimaryToken(req)
    if (r.code == 200 && r.data != null) {
        return AuthSuccess(r.data)
    } else {
        return AuthFailure(r.code, r.message)
    }
}

suspend fun startDeviceLink(repo: ServerApiRepository, req: AuthDeviceLinkStartRequest): AuthResult<AuthDeviceLinkStartResponseData> {
    val r = repo.publicApi.startDeviceLink(req)
    if (r.code == 200 && r.data != null) {
        return AuthSuccess(r.data)
    } else {
        return AuthFailure(r.code, r.message)
    }
}

/**
 * Returns ApiResult rather than AuthResult. Because of the cast, holder.api must be a
 * ServerApiService when this is called.
 */
suspend fun getPaymentStatus(holder: ApiClientHolder, paymentId: String): ApiResult<PaymentOrderData> {
    val r = (holder.api as ServerApiService).getPaymentStatus(paymentId)
    if (r.code == 200 && r.data != null) {
        return ApiSuccess(r.data)
    } else {
        return ApiFailure(r.code, r.message)
    }
}
