/*
 * Groups three optional access-related parts under one JSON object, mapping the content_access
 * key; each defaults to null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class PremiumAccessErrorData(
    @JsonFieldName("content_access") val contentAccess: ContentAccessData? = null,
    val access: PaymentAccessData? = null,
    val premium: PaymentEntitlementResponseData? = null
)
