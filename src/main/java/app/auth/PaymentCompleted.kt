package app.auth

import com.lordedex.app.data.model.PaymentOrderData

/** Payment finished with the given order. */
data class PaymentCompleted(val order: PaymentOrderData) : PaymentResult() {
    override fun toString(): String = "Completed(order=$order)"
}
