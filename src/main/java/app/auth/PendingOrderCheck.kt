package app.auth

import com.lordedex.app.data.model.PaymentOrderData

/**
 * What AuthCoordinator.verifyPendingPayment found for a plan's stored order: nothing usable, an
 * order still awaiting payment, a completed one, or an error that must not lead to a new order.
 */
sealed class PendingOrderCheck

object PendingOrderNone : PendingOrderCheck()

data class PendingOrderActive(val order: PaymentOrderData) : PendingOrderCheck()

data class PendingOrderCompleted(val order: PaymentOrderData) : PendingOrderCheck()

data class PendingOrderError(val message: String) : PendingOrderCheck()
