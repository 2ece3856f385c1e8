/*
 * Holds the shared Retrofit and OkHttp setup for the app's backend. Each ServerApiService instance
 * is created lazily on first access, and each is paired with a different client: one with
 * AuthInterceptor, one with LegacySessionAuthInterceptor, and two with no auth interceptor. Every
 * client starts from newApiHttpClientBuilder, so all of them share the same timeouts, trust setup
 * and request-header interceptor.
 */
package com.lordedex.app.data.api

import app.auth.EncodedStringTables
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ServerApiClient {
    // The system property lordedex.baseUrl, when set, points the app at another backend (such as a
    // local one); otherwise the built-in address is used.
    val BASE_URL: String
        get() = System.getProperty("lordedex.baseUrl")?.takeIf { it.isNotBlank() } ?: EncodedStringTables.lazyDecoder0.value

    /**
     * BASE_URL is read only once, when this lazy value is first used. Setting the system property
     * after that has no effect on this instance.
     */
    val instance: ServerApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(authorizedHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServerApiService::class.java)
    }

    val publicInstance: ServerApiService by lazy {
        val client = newApiHttpClientBuilder().build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServerApiService::class.java)
    }

    val legacySessionInstance: ServerApiService by lazy {
        val builder = newApiHttpClientBuilder()
        builder.addInterceptor(LegacySessionAuthInterceptor())
        val client = builder.build()

        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServerApiService::class.java)
    }

    /**
     * Built the same way as publicInstance, but with its own separate client and connection pool.
     */
    val feedbackInstance: ServerApiService by lazy {
        val client = newApiHttpClientBuilder().build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServerApiService::class.java)
    }

    /**
     * This client is public, so other code can reuse the AuthInterceptor-equipped client outside
     * Retrofit.
     */
    val authorizedHttpClient: OkHttpClient by lazy {
        val builder = newApiHttpClientBuilder()
        builder.addInterceptor(AuthInterceptor())
        builder.build()
    }

    /**
     * Returns a new builder on each call, so interceptors added by one caller do not leak into
     * other clients. ApiRequestHeadersInterceptor is added first, so it sees each request before
     * any auth interceptor added later.
     */
    fun newApiHttpClientBuilder(): OkHttpClient.Builder {
        return LegacyServerTrust.newHttpClientBuilder(enableLegacyTrust = true).apply {
            connectTimeout(30L, TimeUnit.SECONDS)
            readTimeout(45L, TimeUnit.SECONDS)
            writeTimeout(45L, TimeUnit.SECONDS)
            // The 60-second call timeout covers the whole call, including the single retry that
            // LegacySessionAuthInterceptor may make.
            callTimeout(60L, TimeUnit.SECONDS)
            addInterceptor(ApiRequestHeadersInterceptor())
        }
    }
}
