/*
 * Request body that cancels a device link; the device code and app instance ID are both required.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthDeviceLinkCancelRequest(
    @JsonFieldName("device_code")
    val deviceCode: String,
    @JsonFieldName("app_instance_id")
    val appInstanceId: String,
)
