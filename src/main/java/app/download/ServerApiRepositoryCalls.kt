package app.download

import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.AuthNonceResponseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The Java member runWithApi(Function1, Continuation) counts as a suspend member for Kotlin
// callers, so the IO switch is done here directly (see also execute in AuthCallTask.kt).
suspend fun ServerApiRepository.requestAuthNonce(request: AuthNonceRequest): AuthResult<AuthNonceResponseData> =
    withContext(Dispatchers.IO) { issueAuthNonce(this@requestAuthNonce, request) }
