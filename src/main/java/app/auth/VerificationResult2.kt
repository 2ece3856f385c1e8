package app.auth

/**
 * userMessage may be null whatever isValid is; nothing ties the two together.
 */
internal data class VerificationResult2(
    val isValid: Boolean,
    val userMessage: String?,
) {
    // The (valid, message) form verifyUpdateApk builds it with
    constructor(message: String?, valid: Boolean) : this(valid, message)
}

/** Result of verifyUpdateApk: whether the downloaded APK may be installed, and why not. */
internal typealias ApkVerificationResult = VerificationResult2
