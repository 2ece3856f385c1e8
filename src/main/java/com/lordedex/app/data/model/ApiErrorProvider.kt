/*
 * Gson-mapped error provider holding an optional id and status, both nullable strings.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class ApiErrorProvider(
    @SerializedName("id") val id: String? = null,
    @SerializedName("status") val status: String? = null
)
