/*
 * Models a session response parsed by Gson; each field is nullable and defaults to null, so
 * missing keys stay null, and token or expires_in_seconds are also accepted as alternate keys.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AppSessionResponseData(
    @JsonFieldName(value = "access_token", alternate = ["token"])
    val accessToken: String? = null,

    @JsonFieldName("token_type")
    val tokenType: String? = null,

    @JsonFieldName(value = "expires_in", alternate = ["expires_in_seconds"])
    val expiresInSeconds: Long? = null,

    @JsonFieldName("expires_at_epoch_ms")
    val expiresAtEpochMs: Long? = null,

    @JsonFieldName("session_id")
    val sessionId: String? = null,

    @JsonFieldName("trust_level")
    val trustLevel: String? = null
)
