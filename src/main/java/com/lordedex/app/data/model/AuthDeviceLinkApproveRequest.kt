/*
 * Request body that approves a device link by device code or user code.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthDeviceLinkApproveRequest(
    @JsonFieldName("device_code")
    val deviceCode: String? = null,
    @JsonFieldName("user_code")
    val userCode: String? = null,
    @JsonFieldName("approval_source")
    val approvalSource: String = "android_app",
)
