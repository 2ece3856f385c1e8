package app.auth2

/**
 * Nonce obtained ahead of sign-in, with its expiry in epoch milliseconds.
 */
internal data class PrefetchedGoogleNonce(
    val value: String,
    val expiresAtEpochMs: Long
)
