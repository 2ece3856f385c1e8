package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the app-session request: the installed app's identity (package, version, APK and
 * signing-certificate SHA-256) and the device, for the backend's attestation.
 */
data class AppSessionRequest(
    @SerializedName("app_instance_id") val appInstanceId: String,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("app_version_name") val appVersionName: String,
    @SerializedName("app_version_code") val appVersionCode: Int,
    @SerializedName("apk_sha256") val apkSha256: String?,
    @SerializedName("signing_cert_sha256") val signingCertSha256: String?,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("display_mode") val displayMode: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("brand") val brand: String,
    @SerializedName("model") val model: String,
    @SerializedName("android_api_level") val androidApiLevel: Int,
    @SerializedName("android_release") val androidRelease: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("client_timestamp_ms") val clientTimestampMs: Long
)
