/*
 * Exception for credential retrieval whose constructors fill in the type. It can be a fixed
 * interrupted type, a type from the caller that must not be empty, or a DomError's type appended
 * after a fixed prefix.
 */
package credentials

import androidx.credentials.exceptions.domerrors.DomError

class GetCredentialException : CredentialException {
    constructor(errorMessage: String?) : super(errorMessage, "android.credentials.GetCredentialException.TYPE_INTERRUPTED")

    constructor(type: String, errorMessage: String?) : super(errorMessage, type) {
        require(type.isNotEmpty()) { "type must not be empty" }
    }

    /**
     * With a DomError of type T, the stored type is the prefix, a slash, then T.
     */
    constructor(exception: DomError, errorMessage: String?) : super(
        errorMessage,
        checkType("androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" + exception.type),
    )

    constructor(exception: CharSequence?, type: String) : super(exception, type)

    companion object {
        const val ERROR_NONE: Int = 0

        @JvmField
        val ERROR_UNKNOWN: Int = 0

        /** Throws if [s] is empty. */
        private fun checkType(s: String): String {
            require(s.isNotEmpty()) { "type must not be empty" }
            return s
        }
    }
}
