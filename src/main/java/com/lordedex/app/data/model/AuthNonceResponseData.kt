/*
 * Gson-mapped nonce payload whose lifetime defaults to 300 seconds (five minutes) when a Kotlin
 * caller omits it.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthNonceResponseData(
    @JsonFieldName("nonce") val nonce: String,
    @JsonFieldName("expires_in_seconds") val expiresInSeconds: Int = 300,
)
