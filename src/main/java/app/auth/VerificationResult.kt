package app.auth

/**
 * Holds every signer digest found; LinkedHashSet drops duplicates and keeps first-seen order.
 */
data class VerificationResult(
    val isMatch: Boolean,
    val shouldEnforce: Boolean = true,
    val expectedSignerSha256: String?,
    val actualSignerSha256: LinkedHashSet<String>
) {
    // The form inspectAppSignatures builds it with; enforcement stays on
    constructor(isMatch: Boolean, expectedSignerSha256: String?, actualSignerSha256: LinkedHashSet<String>) :
        this(isMatch, true, expectedSignerSha256, actualSignerSha256)

    // The names LaunchActivity reads the result by
    val matches: Boolean
        get() = isMatch
    val expectedDigest: String?
        get() = expectedSignerSha256
    val actualDigests: Set<String>
        get() = actualSignerSha256
    val signatureDigests: Set<String>
        get() = actualSignerSha256
    val sha256Digests: Set<String>
        get() = actualSignerSha256
}
