/*
 * Gson-mapped reply of the device-link exchange; toCurrentUser in AuthModels treats a non-null
 * user as signed in.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthDeviceLinkExchangeResponseData(
    @field:SerializedName("token_info") val tokenInfo: AuthTokenInfoData? = null,
    @field:SerializedName("user") val user: AuthUserData? = null,
)
