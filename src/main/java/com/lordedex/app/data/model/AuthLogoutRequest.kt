/*
 * Logout body; both fields are nullable and default to null when the constructor omits them.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthLogoutRequest(
    @field:SerializedName("refresh_token") val refreshToken: String? = null,
    @field:SerializedName("app_instance_id") val appInstanceId: String? = null,
)
