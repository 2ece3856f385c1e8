/*
 * Gson-mapped current-user answer: signed-in flag, provider name and user record, each with a
 * default when absent.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthCurrentUserData(
    @JsonFieldName("is_authenticated")
    val isAuthenticated: Boolean = false,
    @JsonFieldName("provider")
    val provider: String? = null,
    @JsonFieldName("user")
    val user: AuthUserData? = null,
)
