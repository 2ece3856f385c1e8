package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/** A side-loaded subtitle file of an episode or source: its language name or code and url. */
data class UnifiedSubtitle(
    @JsonFieldName("lang", alternate = ["language"])
    val lang: String = "",
    @JsonFieldName("url")
    val url: String = ""
)
