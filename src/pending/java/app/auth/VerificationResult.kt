package app.auth

/**
 * Holds every signer digest found; LinkedHashSet drops duplicates and keeps first-seen order.
 */
data class VerificationResult(
    val isMatch: Boolean,
    val shouldEnforce: Boolean = true,
    val expectedSignerSha256: String?,
    val actualSignerSha256: LinkedHashSet<String>
)
