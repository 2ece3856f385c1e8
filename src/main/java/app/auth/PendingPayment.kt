package app.auth

import com.lordedex.app.data.model.PaymentOrderData

/** Payment whose order is still pending. */
data class PendingPayment(val order: PaymentOrderData) : PaymentResult() {
    /**
     * Prints only the wrapped order, as Pending(order=...).
     */
    override fun toString(): String = "Pending(order=$order)"
}
