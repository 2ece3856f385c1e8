/*
 * Gson-mapped cancel result; cancelled reads false when the key is missing.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthDeviceLinkCancelResponseData(
    @JsonFieldName("cancelled")
    val cancelled: Boolean = false,
)
