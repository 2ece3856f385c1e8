package app.auth

/** Payment failed with a message. */
data class PaymentError(val message: String) : PaymentResult() {
    override fun toString(): String = "Error(message=$message)"
}
