/*
 * Logout reply; revoked defaults to false when the constructor omits it.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthLogoutResponseData(
    @field:SerializedName("revoked") val revoked: Boolean = false,
)
