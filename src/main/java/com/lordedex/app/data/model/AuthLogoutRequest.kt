package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields are optional, so a request may carry neither value.
 */
data class AuthLogoutRequest(
    @field:b_2("refresh_token") val refreshToken: String? = null,
    @field:b_2("app_instance_id") val appInstanceId: String? = null,
)
