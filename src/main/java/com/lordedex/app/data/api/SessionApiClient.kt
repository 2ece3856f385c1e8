/*
 * Builds a single lazy SessionApiService against ServerApiClient.BASE_URL. It uses a client from
 * newApiHttpClientBuilder with no auth interceptor, and sets timeouts equal to those the builder
 * already applies.
 */
package com.lordedex.app.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit client untuk SessionApiService, memakai base URL server yang sama
 * dengan ServerApiClient.
 */
object SessionApiClient {
    val instance: SessionApiService by lazy {
        val httpClient = ServerApiClient.newApiHttpClientBuilder().apply {
            connectTimeout(30L, TimeUnit.SECONDS)
            readTimeout(45L, TimeUnit.SECONDS)
            writeTimeout(45L, TimeUnit.SECONDS)
            callTimeout(60L, TimeUnit.SECONDS)
        }.build()
        Retrofit.Builder()
            .baseUrl(ServerApiClient.BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SessionApiService::class.java)
    }
}
