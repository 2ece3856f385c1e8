/*
 * Gson-mapped access and refresh token pair with lifetimes in seconds; Kotlin defaults give 600 s
 * (ten minutes) for access, 2,592,000 s (30 days) for refresh, and type Bearer.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthTokenInfoData(
    @JsonFieldName("access_token") val accessToken: String,
    @JsonFieldName("expires_in") val expiresInSeconds: Long = 600,
    @JsonFieldName("refresh_token") val refreshToken: String,
    @JsonFieldName("refresh_expires_in") val refreshExpiresInSeconds: Long = 2_592_000,
    @JsonFieldName("token_type") val tokenType: String = "Bearer",
)
