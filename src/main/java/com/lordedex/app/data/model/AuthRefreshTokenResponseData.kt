/*
 * Gson-mapped wrapper holding optional token info, null by default when constructed in Kotlin.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthRefreshTokenResponseData(
    @JsonFieldName("token_info") val tokenInfo: AuthTokenInfoData? = null,
)
