package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Unless given, keys is an empty list rather than null, while type may be null.
 */
data class UnifiedClearKey(
    @field:b_2("keys")
    val keys: List<UnifiedClearKeyEntry> = emptyList(),
    @field:b_2("type")
    val type: String? = null
)
