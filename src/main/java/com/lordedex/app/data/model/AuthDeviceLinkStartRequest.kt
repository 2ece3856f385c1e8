/*
 * Body that starts a device link; Gson writes its three required fields under the snake_case keys
 * shown.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthDeviceLinkStartRequest(
    @field:SerializedName("app_instance_id") val appInstanceId: String,
    @field:SerializedName("device_type") val deviceType: String,
    @field:SerializedName("ui_mode") val uiMode: String,
)
