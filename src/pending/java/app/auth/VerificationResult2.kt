package app.auth

/**
 * userMessage may be null whatever isValid is; nothing ties the two together.
 */
internal data class VerificationResult2(
    val isValid: Boolean,
    val userMessage: String?,
)
