/*
 * Models a payment order as Gson reads it, mapping snake_case JSON keys to Kotlin properties; only
 * orderId and orderStatus have no defaults.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key status lands in orderStatus, the amount fields are nullable Ints, and plan and
 * entitlement reuse the shared payment models.
 */
data class PaymentOrderData(
    @SerializedName("order_id")
    val orderId: String,
    @SerializedName("status")
    val orderStatus: String,
    val amount: Int? = null,
    val fee: Int? = null,
    @SerializedName("total_payment")
    val totalPayment: Int? = null,
    @SerializedName("payment_method")
    val paymentMethod: String? = null,
    @SerializedName("payment_number")
    val paymentNumber: String? = null,
    @SerializedName("qris_string")
    val qrisString: String? = null,
    @SerializedName("expired_at")
    val expiredAt: String? = null,
    @SerializedName("completed_at")
    val completedAt: String? = null,
    @SerializedName("cancelled_at")
    val cancelledAt: String? = null,
    val plan: PaymentPlanData? = null,
    val entitlement: PaymentEntitlementData? = null,
)
