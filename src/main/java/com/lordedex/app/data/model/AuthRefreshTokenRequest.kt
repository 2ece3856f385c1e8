/*
 * Gson-serialized body pairing a refresh token with the app instance id it is sent with.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthRefreshTokenRequest(
    @JsonFieldName("refresh_token") val refreshToken: String,
    @JsonFieldName("app_instance_id") val appInstanceId: String,
)
