package app.download

import kotlinx.coroutines.CoroutineScope

/**
 * Cancels a TV pairing code of this installation (the link dialog closed unlinked), as a block for
 * ServerApiRepository.execute. kind is the caller's selector (1); the result is the AuthResult.
 */
fun AuthCallTask(
    repository: ServerApiRepository,
    deviceCode: String?,
    appInstanceId: String?,
    continuation: Any?,
    kind: Int
): suspend CoroutineScope.() -> Any = {
    DeviceLinkCoroutine(repository, deviceCode, appInstanceId).cancel()
}

/** The Google account login (api/app/auth/login/google-account) as a block for execute. */
fun AuthRequestTask(
    repository: ServerApiRepository,
    request: com.lordedex.app.data.model.GoogleAccountLoginRequest,
    continuation: Any?,
    kind: Int
): suspend CoroutineScope.() -> AuthResult<com.lordedex.app.data.model.AuthLoginResponseData> = {
    loginWithGoogleAccount(repository, request)
}

/** Runs a call block of this repository on the IO dispatcher, as runWithApi does (AuthCoroutine). */
@Suppress("UNCHECKED_CAST")
suspend fun <T> ServerApiRepository.execute(block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.IO,
        app.auth.AuthCoroutine({ kotlinx.coroutines.coroutineScope(block) }, this, null)
    ) as T
