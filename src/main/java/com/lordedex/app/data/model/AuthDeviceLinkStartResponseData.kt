package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * When absent, expiry defaults to 900 seconds (15 minutes) and the polling interval to 5 seconds.
 */
data class AuthDeviceLinkStartResponseData(
    @field:b_2("device_code") val deviceCode: String,
    @field:b_2("user_code") val userCode: String,
    @field:b_2("verification_uri") val verificationUri: String,
    @field:b_2("verification_uri_complete") val verificationUriComplete: String? = null,
    @field:b_2("expires_in_seconds") val expiresInSeconds: Int = 900,
    @field:b_2("interval_seconds") val intervalSeconds: Int = 5,
    @field:b_2("status") val status: String? = null,
)
