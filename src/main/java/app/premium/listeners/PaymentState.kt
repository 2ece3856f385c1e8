package app.premium.listeners

/**
 * Where the premium screen's payment panel stands: IDLE shows the plan list, PENDING an open
 * order, SUCCESS a paid one, EXPIRED an order past its expiry, ERROR a failed order request.
 */
enum class PaymentState {
    IDLE,
    PENDING,
    SUCCESS,
    EXPIRED,
    ERROR
}
