/*
 * Gson-mapped key entry with JSON fields kty, kid and k (exposed as key), each defaulting to null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class UnifiedClearKeyEntry(
    @JsonFieldName("kty")
    val kty: String? = null,
    @JsonFieldName("kid")
    val kid: String? = null,
    @JsonFieldName("k")
    val key: String? = null
)
