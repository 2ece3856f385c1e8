/*
 * Wraps a DOM error as a credential-creation exception whose type is a fixed public-key
 * DOM-exception prefix followed by the DOM error's own type.
 */
package app.credentials.request

import credentials.CredentialException as CreateCredentialException
import androidx.credentials.exceptions.domerrors.DomError

class CreatePublicKeyCredentialDomException private constructor(
    errorMessage: String?,
    type: String
) : CreateCredentialException(errorMessage, type) {

    constructor(domError: DomError, errorMessage: String?) : this(
        errorMessage,
        "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" + domError.type
    )

    /**
     * This check cannot trip through the public constructor, because the prefix alone is already
     * non-empty.
     */
    init {
        if (type.length <= 0) {
            throw IllegalArgumentException("type must not be empty")
        }
    }
}
