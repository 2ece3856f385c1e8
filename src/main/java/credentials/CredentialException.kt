/*
 * Base exception holding an optional message text and a type string.
 */
package credentials

abstract class CredentialException(
    @JvmField val messageText: CharSequence?,
    @JvmField val type: String,
) : Exception(messageText?.toString())
