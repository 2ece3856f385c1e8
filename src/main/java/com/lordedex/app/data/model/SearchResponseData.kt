/*
 * Holds a search reply as Gson reads it; both the echoed query and the items may be null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class SearchResponseData(
    @field:SerializedName("query")
    val query: String?,
    @field:SerializedName("items")
    val items: List<VideoItem>?
)
