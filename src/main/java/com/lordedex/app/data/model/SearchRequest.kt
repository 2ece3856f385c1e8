package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Page numbering starts at 1 unless given; the filter fields stay null when not set.
 */
data class SearchRequest(
    @field:b_2("q")
    val query: String,
    @field:b_2("page")
    val page: Int = 1,
    @field:b_2("model_id")
    val modelId: String? = null,
    @field:b_2("content_type")
    val contentType: String? = null,
    @field:b_2("excluded_models")
    val excludedModels: List<String>? = null
)
