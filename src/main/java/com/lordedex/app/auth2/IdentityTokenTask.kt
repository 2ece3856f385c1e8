package com.lordedex.app.auth2

import app.auth.UserAuthTokenManager
import kotlinx.coroutines.CoroutineScope

/**
 * LaunchActivity.verifyIdentity's token check: a usable access token of the signed-in account,
 * refreshed first when it is about to expire. Null or blank means the user must sign in again.
 * kind and flags are the values LaunchActivity passes (2 and 0); they select nothing else.
 */
class IdentityTokenTask(
    private val kind: Int,
    private val continuation: Any?,
    private val flags: Int
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        UserAuthTokenManager.fetchValidToken(false)?.accessToken
}
