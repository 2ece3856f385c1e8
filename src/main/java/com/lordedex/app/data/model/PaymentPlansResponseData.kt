/*
 * Wraps the plan list together with the offered payment methods and the default one; both lists
 * default to empty rather than null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class PaymentPlansResponseData(
    val plans: List<PaymentPlanData> = emptyList(),
    @JsonFieldName("default_payment_method") val defaultPaymentMethod: String? = null,
    @JsonFieldName("payment_methods") val paymentMethods: List<String> = emptyList()
)
