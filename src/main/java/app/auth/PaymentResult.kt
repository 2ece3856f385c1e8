package app.auth

/**
 * Outcome of ordering a plan (AuthCoordinator.processPaymentResult): PaymentCompleted,
 * PendingPayment while the order awaits payment, or PaymentError with a message.
 */
sealed class PaymentResult
