package com.lordedex.app.data.model

import r9.b_2

/**
 * A body without revoked reports false.
 */
data class AuthLogoutResponseData(
    @field:b_2("revoked") val revoked: Boolean = false,
)
