package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields default to null, so callers must handle either one being absent.
 */
data class CrashReportResponseData(
    @field:b_2("status") val status: String? = null,
    @field:b_2("message") val message: String? = null,
)
