/*
 * Gson-serialized body carrying the app instance id, device type, UI mode and request time in
 * epoch milliseconds under snake_case JSON keys.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthNonceRequest(
    @JsonFieldName("app_instance_id") val appInstanceId: String,
    @JsonFieldName("device_type") val deviceType: String,
    @JsonFieldName("ui_mode") val uiMode: String,
    @JsonFieldName("requested_at_epoch_ms") val requestedAtEpochMs: Long,
)
