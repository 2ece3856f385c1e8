/*
 * Holds a list of clear-key entries and an optional type label, as Gson reads them.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class UnifiedClearKey(
    @field:SerializedName("keys")
    val keys: List<UnifiedClearKeyEntry> = emptyList(),
    @field:SerializedName("type")
    val type: String? = null
)
