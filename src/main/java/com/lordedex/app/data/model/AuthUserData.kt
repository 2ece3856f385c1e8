/*
 * Gson-mapped user profile in which every field is nullable and defaults to null, so a Kotlin
 * caller can build it from any subset of fields.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/**
 * linkedAt is kept as the raw JSON string, with no date parsing here.
 */
data class AuthUserData(
    @JsonFieldName("id") val id: String? = null,
    @JsonFieldName("user_number") val userNumber: Long? = null,
    @JsonFieldName("google_sub") val googleSub: String? = null,
    @JsonFieldName("email") val email: String? = null,
    @JsonFieldName("display_name") val displayName: String? = null,
    @JsonFieldName("avatar_url") val avatarUrl: String? = null,
    @JsonFieldName("provider") val provider: String? = null,
    @JsonFieldName("linked_at") val linkedAt: String? = null,
)
