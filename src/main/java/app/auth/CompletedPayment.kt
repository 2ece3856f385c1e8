package app.auth

import com.lordedex.app.data.model.PaymentOrderData

/** Payment whose order has completed. */
data class CompletedPayment(val order: PaymentOrderData) : ResultState() {
    /**
     * Prints only the wrapped order, as Completed(order=...).
     */
    override fun toString(): String = "Completed(order=$order)"
}
