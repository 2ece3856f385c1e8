/*
 * Gson-mapped reply that starts device linking, carrying the device and user codes, a verification
 * address and timing hints.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthDeviceLinkStartResponseData(
    @field:SerializedName("device_code") val deviceCode: String,
    @field:SerializedName("user_code") val userCode: String,
    @field:SerializedName("verification_uri") val verificationUri: String,
    @field:SerializedName("verification_uri_complete") val verificationUriComplete: String? = null,
    @field:SerializedName("expires_in_seconds") val expiresInSeconds: Int = 900,
    @field:SerializedName("interval_seconds") val intervalSeconds: Int = 5,
    @field:SerializedName("status") val status: String? = null,
)
