/*
 * Holds the status and message a server may return for feedback; either may be absent.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackResponseData(
    @field:SerializedName("status")
    val status: String? = null,

    @field:SerializedName("message")
    val message: String? = null,
)
