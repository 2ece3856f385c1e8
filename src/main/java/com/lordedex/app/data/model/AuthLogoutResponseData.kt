package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * A body without revoked reports false.
 */
data class AuthLogoutResponseData(
    @field:b_2("revoked") val revoked: Boolean = false,
)
