package app.download

import kotlin.coroutines.Continuation

/**
 * Call block of ServerApiRepository.fetchAll (kind 0): the signed-in user's profile from
 * api/app/auth/me, as AuthSuccess on code 200 with data, else AuthFailure.
 */
class ServerApiCall(
    private val repository: ServerApiRepository,
    private val continuation: Continuation<*>?,
    private val kind: Int
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        val response = repository.privateApi.getCurrentUser()
        if (response.code == 200 && response.data != null) {
            return AuthSuccess(response.data)
        }
        return AuthFailure(response.code, response.message)
    }
}
