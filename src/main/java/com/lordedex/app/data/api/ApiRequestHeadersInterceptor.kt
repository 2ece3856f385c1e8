/*
 * Fills in default Accept, User-Agent and X-Requested-With headers on each outgoing request, but
 * only where the caller left that header absent or blank, so a header set on a single call always
 * wins; the request then continues down the chain.
 */
package com.lordedex.app.data.api

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds consistent non-auth request headers for all app API calls
 */
class ApiRequestHeadersInterceptor : Interceptor {

    /**
     * Built once per interceptor instance on first use; a null or blank Build.VERSION.RELEASE
     * becomes "unknown".
     */
    private val userAgent by lazy {
        val osVersion = Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: "unknown"
        "LordeDex/0.2.7 (com.lordedex.app; Android $osVersion; SDK ${Build.VERSION.SDK_INT})"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        val incomingHeaders = chain.request().headers

        if (incomingHeaders["Accept"].isNullOrBlank()) {
            requestBuilder.header("Accept", "application/json")
        }
        if (incomingHeaders["User-Agent"].isNullOrBlank()) {
            requestBuilder.header("User-Agent", userAgent)
        }
        if (incomingHeaders["X-Requested-With"].isNullOrBlank()) {
            requestBuilder.header("X-Requested-With", "com.lordedex.app")
        }

        return chain.proceed(requestBuilder.build())
    }
}
