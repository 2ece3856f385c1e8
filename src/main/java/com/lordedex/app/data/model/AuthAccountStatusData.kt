/*
 * Gson-mapped account status payload: authentication flag, server time, cache hints, user record,
 * and payment access and premium entitlement data.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AuthAccountStatusData(
    @JsonFieldName("is_authenticated")
    val isAuthenticated: Boolean = false,
    @JsonFieldName("server_time")
    val serverTime: String? = null,
    @JsonFieldName("cache_ttl_seconds")
    val cacheTtlSeconds: Int? = null,
    @JsonFieldName("cache_policy")
    val cachePolicy: String? = null,
    @JsonFieldName("user")
    val user: AuthUserData? = null,
    val access: PaymentAccessData? = null,
    @JsonFieldName("premium")
    val premium: PaymentEntitlementResponseData? = null,
)
