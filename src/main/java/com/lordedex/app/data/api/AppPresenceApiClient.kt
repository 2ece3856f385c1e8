package com.lordedex.app.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Factory for creating Retrofit instances and API services for presence tracking
 */
object AppPresenceApiClient {

    /**
     * Shared instance of AppPresenceApiService (singleton), created with all required interceptors
     */
    // Single shared instance - no need for multiple instances
    val instance: AppPresenceApiService by lazy {
        // This is built on first access to instance. It starts from ServerApiClient's shared
        // client builder and base URL, so these calls share that client configuration.
        val okHttpClient = ServerApiClient
            .newApiHttpClientBuilder()
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(ServerApiClient.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(AppPresenceApiService::class.java)
    }
}
