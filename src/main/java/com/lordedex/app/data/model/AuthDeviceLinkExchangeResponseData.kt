package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields default to null, so a response lacking either still constructs.
 */
data class AuthDeviceLinkExchangeResponseData(
    @field:b_2("token_info") val tokenInfo: AuthTokenInfoData? = null,
    @field:b_2("user") val user: AuthUserData? = null,
)
