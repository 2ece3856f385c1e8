/*
 * Carries one search to the server, with Gson writing each field under the short or snake_case key
 * shown; only the query has no default.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class SearchRequest(
    @field:SerializedName("q")
    val query: String,
    @field:SerializedName("page")
    val page: Int = 1,
    @field:SerializedName("model_id")
    val modelId: String? = null,
    @field:SerializedName("content_type")
    val contentType: String? = null,
    @field:SerializedName("excluded_models")
    val excludedModels: List<String>? = null
)
