package app.auth

import app.download.AuthFailure
import app.download.ServerApiRepository
import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

/**
 * The withContext block of ServerApiRepository.runWithApi: runs the call block of the repository
 * on the dispatcher it was started with. A refused call (HTTP error) becomes AuthFailure with its
 * status and the body's message; a call that did not reach the server, AuthFailure without a code.
 */
class AuthCoroutine(
    private val block: suspend () -> Any?,
    private val repository: ServerApiRepository,
    private val continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = try {
        block()
    } catch (e: HttpException) {
        val body = e.response()?.errorBody()?.string()
        val message = runCatching { JsonParser.parseString(body).asJsonObject.get("message").asString }.getOrNull()
        AuthFailure(e.code(), message?.takeIf { it.isNotBlank() } ?: e.message())
    } catch (e: IOException) {
        AuthFailure(null, e.message ?: e.javaClass.simpleName)
    }
}
