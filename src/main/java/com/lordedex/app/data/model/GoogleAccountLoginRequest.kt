package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body of api/app/auth/login/google-account: the Google id token with the client id it was issued
 * for and the device identity.
 */
data class GoogleAccountLoginRequest(
    @SerializedName("id_token") val idToken: String,
    @SerializedName("client_id") val clientId: String?,
    @SerializedName("app_instance_id") val appInstanceId: String,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("device_name") val deviceName: String?,
    @SerializedName("device_model") val deviceModel: String?,
    @SerializedName("manufacturer") val manufacturer: String?,
    @SerializedName("os_version") val osVersion: String?,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("locale") val locale: String?,
    @SerializedName("nonce") val nonce: String? = null
)
