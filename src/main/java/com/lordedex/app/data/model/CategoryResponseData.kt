/*
 * Holds the categories list from key data and an optional model id.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class CategoryResponseData(
    @field:SerializedName("model_id") val modelId: String?,
    @field:SerializedName("data") val categories: List<Category>
)
