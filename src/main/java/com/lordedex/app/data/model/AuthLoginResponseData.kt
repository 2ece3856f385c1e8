package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields may be absent; toCurrentUser treats a missing user as unauthenticated.
 */
data class AuthLoginResponseData(
    @field:b_2("token_info") val tokenInfo: AuthTokenInfoData? = null,
    @field:b_2("user") val user: AuthUserData? = null,
)
