/*
 * Holds one pending payment order: its owner, order id and an optional plan.
 */
package app.playback

data class PendingPaymentOrderCacheData(
    val ownerId: String,
    val planId: String?,
    val orderId: String
)
