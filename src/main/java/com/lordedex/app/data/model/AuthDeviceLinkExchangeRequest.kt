/*
 * Request body that exchanges a grant token for a device link, carrying the app instance ID,
 * device type and UI mode, all required.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthDeviceLinkExchangeRequest(
    @JsonFieldName("grant_token")
    val grantToken: String,
    @JsonFieldName("app_instance_id")
    val appInstanceId: String,
    @JsonFieldName("device_type")
    val deviceType: String,
    @JsonFieldName("ui_mode")
    val uiMode: String,
)
