/*
 * Adds an Authorization header of the form "<tokenType> <accessToken>" from AppSessionManager to
 * each outgoing request. If no token can be obtained, it answers with a locally built 401 and does
 * not contact the server. When the server replies 401, it forces one token refresh and resends the
 * request once, only if the header value actually changed. The suspend session calls are bridged
 * with runBlocking, so the OkHttp calling thread waits for each token lookup.
 */
package com.lordedex.app.data.api

import com.lordedex.app.R
import app.auth.AppSessionManager
import app.auth.AppHelpers as AppText
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Auth interceptor untuk legacy session: menambahkan header
 * Authorization: <tokenType> <accessToken>, dan mengulang request sekali
 * dengan token baru bila server membalas 401.
 */
class LegacySessionAuthInterceptor : Interceptor {
    /**
     * Runs at most two network calls per request: the first attempt and one retry after a 401,
     * with no loop beyond that. For example, tokenType "Bearer" and accessToken "abc" produce the
     * header "Bearer abc".
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val sessionManager = AppSessionManager
        // runBlocking blocks the OkHttp thread until the session manager returns, so a slow lookup
        // delays the whole call.
        var authorizationHeader = runBlocking {
            sessionManager.getSessionToken()
        }?.let { token ->
            "${token.tokenType} ${token.accessToken}"
        }

        if (authorizationHeader.isNullOrBlank()) {
            // Belum ada token aktif: minta token dari sesi sebelum request dikirim
            authorizationHeader = runBlocking {
                sessionManager.getSessionToken(forceRefresh = true)
            }?.let { token ->
                "${token.tokenType} ${token.accessToken}"
            }

            // Even after a forced refresh there is no usable header, so a synthetic 401 is
            // returned and chain.proceed is never called.
            if (authorizationHeader.isNullOrBlank()) {
                // AppText.context must be set before the first request that needs an error string,
                // or this throws instead of returning a response.
                val context = AppText.context
                    ?: throw IllegalStateException("AppText.install(context) harus dipanggil sebelum resource string dipakai.")
                return buildLocalUnauthorizedResponse(
                    request = originalRequest,
                    message = context.getString(R.string.session_auth_error_token_missing)
                )
            }
        }

        var requestToSend = buildAuthenticatedRequest(
            originalRequest = originalRequest,
            authorizationHeader = authorizationHeader
        )
        var response = chain.proceed(requestToSend)

        // Only the status code is checked here; the body of the server's 401 is not read.
        if (response.code == 401) {
            val tokenBeforeRefresh = authorizationHeader
            val refreshedAuthorizationHeader = runBlocking {
                sessionManager.getSessionToken(forceRefresh = true)
            }?.let { token ->
                "${token.tokenType} ${token.accessToken}"
            }

            if (refreshedAuthorizationHeader.isNullOrBlank()) {
                // The server's 401 is closed because it is replaced by the local one, which
                // releases its connection.
                response.close()
                val context = AppText.context
                    ?: throw IllegalStateException("AppText.install(context) harus dipanggil sebelum resource string dipakai.")
                return buildLocalUnauthorizedResponse(
                    request = originalRequest,
                    message = context.getString(R.string.session_auth_error_refresh_failed)
                )
            }

            // If the forced refresh returned the same header that was just rejected, resending
            // would be pointless, so the server's 401 is returned unchanged.
            if (refreshedAuthorizationHeader != tokenBeforeRefresh) {
                response.close()
                requestToSend = buildAuthenticatedRequest(
                    originalRequest = originalRequest,
                    authorizationHeader = refreshedAuthorizationHeader
                )
                response = chain.proceed(requestToSend)
            }
        }

        return response
    }

    /**
     * header() replaces any Authorization value already on the request. A null or blank value
     * returns an unchanged copy of the original.
     */
    private fun buildAuthenticatedRequest(
        originalRequest: Request,
        authorizationHeader: String?
    ): Request {
        val requestBuilder = originalRequest.newBuilder()
        if (!authorizationHeader.isNullOrBlank()) {
            requestBuilder.header("Authorization", authorizationHeader)
        }
        return requestBuilder.build()
    }

    /**
     * The response carries code 401 so callers handle it like a server 401. Its body has no media
     * type and repeats the message as JSON.
     */
    private fun buildLocalUnauthorizedResponse(request: Request, message: String): Response {
        val responseBody = """{"code":401,"message":"$message"}"""
            .toResponseBody()

        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(401)
            .message(message)
            .body(responseBody)
            .build()
    }
}
