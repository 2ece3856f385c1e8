/*
 * Request body for creating a payment, whose fields Gson serializes with snake_case keys where
 * annotated.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class PaymentCreateRequest(
    @JsonFieldName("plan_id")
    val planId: String? = null,
    val amount: Int? = null,
    @JsonFieldName("payment_method")
    val paymentMethod: String? = null
)
