package app.auth2

/**
 * Nonce obtained ahead of sign-in, with its expiry in epoch milliseconds.
 */
data class PrefetchedGoogleNonce(
    val value: String,
    val expiresAtEpochMs: Long
) {
    // The form LaunchActivity builds and reads it in: expiry first, then the nonce
    constructor(expiresAtMillis: Long, nonce: String) : this(nonce, expiresAtMillis)

    val nonce: String
        get() = value

    val expiresAtMillis: Long
        get() = expiresAtEpochMs
}
