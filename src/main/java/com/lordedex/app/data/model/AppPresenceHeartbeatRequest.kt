/*
 * Request body for a presence heartbeat that describes one app instance, its session, the event
 * type, the device, the app build and the locale. Gson writes each property under its snake_case
 * key.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only sourceId is optional and defaults to null, and Gson leaves null fields out by default, so
 * no source means no source_id key. Every other field must be given by the caller. sentAtEpochMs
 * is a Long so it can hold millisecond timestamps.
 */
data class AppPresenceHeartbeatRequest(
    @SerializedName("app_instance_id") val appInstanceId: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("source_id") val sourceId: String? = null,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("ui_mode") val uiMode: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("brand") val brand: String,
    @SerializedName("model") val model: String,
    @SerializedName("android_sdk_int") val androidSdkInt: Int,
    @SerializedName("android_release") val androidRelease: String,
    @SerializedName("app_version_name") val appVersionName: String,
    @SerializedName("app_version_code") val appVersionCode: Int,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("sent_at_epoch_ms") val sentAtEpochMs: Long
)
