/*
 * Attaches the raw access token from UserAuthTokenManager as the Authorization header and recovers
 * from a 401 with one refresh. interceptWithPrimaryUserAuth drives the flow: it refreshes up front
 * when no token is cached, sends the request, and on a 401 refreshes again, retrying only with a
 * token that differs from the one just sent. When no usable token can be had, it returns a locally
 * built 401 or 503 instead of calling the server again, with message text taken from string
 * resources through AppHelpers.appContext.
 */
package com.lordedex.app.data.api

import com.lordedex.app.R
import app.auth.AppHelpers
import app.auth.UserAuthTokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Interceptor for user authentication using access token
 * Adds Authorization header automatically (without Bearer prefix)
 * Handles 401 responses by automatically refreshing token and retrying
 */
class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return interceptWithPrimaryUserAuth(chain)
    }

    /**
     * Build new request with updated access token header
     */
    private fun buildAuthenticatedRequest(originalRequest: Request, accessToken: String?): Request {
        // A null or blank token leaves the request unchanged, so it goes out without an
        // Authorization header.
        return if (accessToken != null && !accessToken.isBlank()) {
            originalRequest.newBuilder()
                .header("Authorization", accessToken)
                .build()
        } else {
            originalRequest
        }
    }

    /**
     * Build local 401 response for deterministic interceptor-level auth failures
     */
    private fun buildLocalUnauthorizedResponse(request: Request, message: String): Response {
        // The JSON body repeats the status code; a null media type sets no Content-Type on the
        // body.
        val responseBody = "{\"code\":401,\"message\":\"$message\"}".toResponseBody(null)

        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .message(message)
            .code(401)
            .body(responseBody)
            .build()
    }

    /**
     * Build local 503 response for deterministic interceptor-level service failures
     */
    private fun buildLocalServiceUnavailableResponse(request: Request, message: String): Response {
        val responseBody = "{\"code\":503,\"message\":\"$message\"}".toResponseBody(null)

        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .message(message)
            .code(503)
            .body(responseBody)
            .build()
    }

    /**
     * Intercept flow using UserAuthTokenManager token infrastructure
     */
    private fun interceptWithPrimaryUserAuth(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val tokenFromManager = UserAuthTokenManager.getAccessToken()
        val accessToken: String?
        if (tokenFromManager.isNullOrBlank()) {
            // runBlocking holds the OkHttp calling thread until the suspend refresh returns.
            val refreshedToken = runBlocking {
                UserAuthTokenManager.refreshAccessToken()
            }
            accessToken = refreshedToken?.accessToken
            // No cached token and the refresh produced none either, so the call fails locally with
            // 401 instead of reaching the server.
            if (accessToken.isNullOrBlank()) {
                // Throws if AppHelpers.appContext was never set; VideoStreamingApp.onCreate sets
                // it.
                val appContext = AppHelpers.appContext
                    ?: throw IllegalStateException("AppText.install(context) harus dipanggil sebelum resource string dipakai.")
                return buildLocalUnauthorizedResponse(
                    originalRequest,
                    appContext.getString(R.string.user_auth_error_access_token_missing)
                )
            }
        } else {
            accessToken = tokenFromManager
        }
        val authenticatedRequest = buildAuthenticatedRequest(originalRequest, accessToken)
        val response = chain.proceed(authenticatedRequest)

        // Every status other than 401, including other errors, goes straight back to the caller.
        if (response.code != 401) {
            return response
        }

        val refreshedToken = runBlocking {
            UserAuthTokenManager.refreshAccessToken()
        }
        val refreshedAccessToken = refreshedToken?.accessToken

        if (refreshedAccessToken.isNullOrBlank()) {
            // The server's 401 is closed before a replacement is returned, which releases its
            // connection.
            response.close()
            val appContext = AppHelpers.appContext
                ?: throw IllegalStateException("AppText.install(context) harus dipanggil sebelum resource string dipakai.")
            return buildLocalUnauthorizedResponse(
                originalRequest,
                appContext.getString(R.string.user_auth_error_access_token_refresh_failed)
            )
        }

        // The request is retried once, and only with a new token; the retried response is returned
        // whatever its status, so a second 401 causes no further loop.
        if (refreshedAccessToken != accessToken) {
            response.close()
            val retriedRequest = buildAuthenticatedRequest(originalRequest, refreshedAccessToken)
            return chain.proceed(retriedRequest)
        }

        // Refresh returned the same token: report an unstable connection within the 15 s window
        val currentTime = System.currentTimeMillis()
        // For example, a retryAfterMs 10000 ms behind the current time gives 10000 <= 15000 and a
        // 503. At 20000 ms behind, or with retryAfterMs at 0, the code falls through.
        if (UserAuthTokenManager.retryAfterMs > 0 && currentTime - UserAuthTokenManager.retryAfterMs <= 15000) {
            response.close()
            val appContext = AppHelpers.appContext
                ?: throw IllegalStateException("AppText.install(context) harus dipanggil sebelum resource string dipakai.")
            return buildLocalServiceUnavailableResponse(
                originalRequest,
                appContext.getString(R.string.user_auth_server_connection_unstable)
            )
        }

        // With the same token and outside the window, the server's own 401 reaches the caller
        // unchanged.
        return response
    }

}
