/*
 * Gson-mapped result of a device link approval: approved flag, status text and linked device name.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthDeviceLinkApproveResponseData(
    @JsonFieldName("approved")
    val approved: Boolean = false,
    @JsonFieldName("status")
    val status: String? = null,
    @JsonFieldName("linked_device_name")
    val linkedDeviceName: String? = null,
)
