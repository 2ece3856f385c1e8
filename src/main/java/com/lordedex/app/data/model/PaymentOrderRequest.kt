/*
 * Holds one order ID, which Gson writes under the JSON key order_id.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class PaymentOrderRequest(
    @SerializedName("order_id")
    val orderId: String,
)
