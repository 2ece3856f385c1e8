package app.auth

import app.download.ServerApiRepository
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The withContext block of ServerApiRepository.runWithApi: runs the call block of the repository
 * on the dispatcher it was started with.
 */
class AuthCoroutine(
    private val block: suspend () -> Any?,
    private val repository: ServerApiRepository,
    private val continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = block()
}
