/*
 * Gson fills this reply's status and message; an absent key leaves null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class CrashReportResponseData(
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("message") val message: String? = null,
)
