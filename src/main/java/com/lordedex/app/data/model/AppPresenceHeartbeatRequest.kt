package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Only sourceId is optional and defaults to null; every other field must be supplied, with numeric
 * fields typed Int except sentAtEpochMs, a Long.
 */
data class AppPresenceHeartbeatRequest(
    @b_2("app_instance_id") val appInstanceId: String,
    @b_2("session_id") val sessionId: String,
    @b_2("event_type") val eventType: String,
    @b_2("source_id") val sourceId: String? = null,
    @b_2("device_type") val deviceType: String,
    @b_2("ui_mode") val uiMode: String,
    @b_2("manufacturer") val manufacturer: String,
    @b_2("brand") val brand: String,
    @b_2("model") val model: String,
    @b_2("android_sdk_int") val androidSdkInt: Int,
    @b_2("android_release") val androidRelease: String,
    @b_2("app_version_name") val appVersionName: String,
    @b_2("app_version_code") val appVersionCode: Int,
    @b_2("package_name") val packageName: String,
    @b_2("locale") val locale: String,
    @b_2("sent_at_epoch_ms") val sentAtEpochMs: Long
)
