package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Only status is required; absent flags default to false, so they never read as approved.
 */
data class AuthDeviceLinkStatusResponseData(
    @field:b_2("status") val status: String,
    @field:b_2("approved") val approved: Boolean = false,
    @field:b_2("is_authenticated") val isAuthenticated: Boolean = false,
    @field:b_2("interval_seconds") val intervalSeconds: Int? = null,
    @field:b_2("grant_token") val grantToken: String? = null,
    @field:b_2("grant_expires_in") val grantExpiresInSeconds: Int? = null,
)
