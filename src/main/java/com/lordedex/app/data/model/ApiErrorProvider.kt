package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields default to null, so callers must handle a missing id or status.
 */
data class ApiErrorProvider(
    @b_2("id") val id: String? = null,
    @b_2("status") val status: String? = null
)
