package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field is required here, with no defaults.
 */
data class AuthDeviceLinkStartRequest(
    @field:b_2("app_instance_id") val appInstanceId: String,
    @field:b_2("device_type") val deviceType: String,
    @field:b_2("ui_mode") val uiMode: String,
)
