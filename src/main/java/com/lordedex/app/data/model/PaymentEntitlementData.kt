/*
 * Describes a granted plan entitlement: its scope, device limit, source order and the feature
 * flags it unlocks through PaymentAccessData.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/**
 * planId and status are the only fields without defaults, and the active window stays as unparsed
 * strings.
 */
data class PaymentEntitlementData(
    @JsonFieldName("plan_id")
    val planId: String,
    @JsonFieldName("plan_name")
    val planName: String? = null,
    val description: String? = null,
    val scope: String? = null,
    @JsonFieldName("max_devices")
    val maxDevices: Int? = null,
    val features: PaymentAccessData? = null,
    @JsonFieldName("source_order_id")
    val sourceOrderId: String? = null,
    val status: String,
    @JsonFieldName("active_from")
    val activeFrom: String? = null,
    @JsonFieldName("active_until")
    val activeUntil: String? = null
)
