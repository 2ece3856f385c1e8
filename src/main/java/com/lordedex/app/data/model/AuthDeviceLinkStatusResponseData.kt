/*
 * Gson-mapped reply of a device-link status poll; status is the only required field, the others
 * default to false or null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthDeviceLinkStatusResponseData(
    @field:SerializedName("status") val status: String,
    @field:SerializedName("approved") val approved: Boolean = false,
    @field:SerializedName("is_authenticated") val isAuthenticated: Boolean = false,
    @field:SerializedName("interval_seconds") val intervalSeconds: Int? = null,
    @field:SerializedName("grant_token") val grantToken: String? = null,
    @field:SerializedName("grant_expires_in") val grantExpiresInSeconds: Int? = null,
)
