package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * A content source ("model") served by the backend under api/modelles/models. status is
 * "maintenance" while the source is down; contentType is one of the StreamingModelCatalog content
 * types.
 */
data class StreamingModel(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("premium") val premium: Boolean = false,
    @SerializedName("content_type") val contentType: String? = null
)
