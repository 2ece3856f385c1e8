package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields may be null, so callers must handle a response that lacks the query or items.
 */
data class SearchResponseData(
    @field:b_2("query")
    val query: String?,
    @field:b_2("items")
    val items: List<VideoItem>?
)
