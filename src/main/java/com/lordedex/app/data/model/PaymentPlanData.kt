/*
 * Describes one payment plan as read from JSON, with the aliased SerializedName mapping snake_case
 * keys to camelCase properties. Only id and name are required, and every other field defaults to
 * null when built from Kotlin.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/**
 * The three amount fields hold numbers alongside amount and amountMode, and nothing in this class
 * checks that they agree.
 */
data class PaymentPlanData(
    val id: String,
    val name: String,
    val amount: Int? = null,
    val currency: String? = null,
    @JsonFieldName("duration_days") val durationDays: Int? = null,
    @JsonFieldName("max_devices") val maxDevices: Int? = null,
    @JsonFieldName("amount_mode") val amountMode: String? = null,
    @JsonFieldName("min_amount") val minAmount: Int? = null,
    @JsonFieldName("max_amount") val maxAmount: Int? = null,
    @JsonFieldName("suggested_amount") val suggestedAmount: Int? = null,
    val scope: String? = null,
    val features: PaymentAccessData? = null,
    val description: String? = null
)
