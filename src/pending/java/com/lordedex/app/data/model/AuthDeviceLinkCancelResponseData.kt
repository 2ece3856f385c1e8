package com.lordedex.app.data.model

import json.JsonFieldName

/**
 * cancelled defaults to false, so it is true only when explicitly set.
 */
data class AuthDeviceLinkCancelResponseData(
    @JsonFieldName("cancelled")
    val cancelled: Boolean = false,
)
