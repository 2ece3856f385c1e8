/*
 * Base provider exception whose message text becomes the Exception message.
 */
package credentials

abstract class CredentialProviderException(
    message: CharSequence?,
    type: String,
) : Exception(message?.toString())
