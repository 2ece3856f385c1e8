package com.lordedex.app.data.model

import json.JsonFieldName

/**
 * tokenInfo defaults to null, so callers must handle a response without tokens.
 */
data class AuthRefreshTokenResponseData(
    @JsonFieldName("token_info") val tokenInfo: AuthTokenInfoData? = null,
)
