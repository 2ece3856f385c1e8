package app.download

import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.AuthNonceResponseData

// The Java member runWithApi(Function1, Continuation) counts as a suspend member for Kotlin
// callers, so the call goes through execute (AuthCallTask.kt), which does the same.
suspend fun ServerApiRepository.requestAuthNonce(request: AuthNonceRequest): AuthResult<AuthNonceResponseData> =
    execute { issueAuthNonce(this@requestAuthNonce, request) }
