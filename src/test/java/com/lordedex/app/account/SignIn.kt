package com.lordedex.app.account

import android.os.Looper
import app.auth.UserAuthTokenManager
import app.download.AuthSuccess
import app.download.ServerApiRepository
import app.download.issueAuthNonce
import app.download.loginWithGoogleAccount
import app.playback.AppPreferences
import backend.BackendServer
import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.GoogleAccountLoginRequest
import com.lordedex.app.data.model.toCurrentUser
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Signs the app in as the Google sign-in flow does (ActivityCoroutine.signInWithGoogle): nonce and
 * google-account login at the stand-in, token into the app's token store, profile into its prefs.
 */
fun signInThroughApp(email: String) {
    val prefs = AppPreferences(RuntimeEnvironment.getApplication())
    UserAuthTokenManager.clearSession()
    val repo = ServerApiRepository()
    val instanceId = prefs.getAppInstanceId()
    runBlocking {
        val nonce = (issueAuthNonce(repo, AuthNonceRequest(instanceId, "android_mobile", "mobile", System.currentTimeMillis()))
            as AuthSuccess).data.nonce
        val idToken = BackendServer.unsignedIdToken(mapOf("sub" to "sub-$email", "email" to email, "name" to email.substringBefore('@'), "nonce" to nonce))
        val login = (loginWithGoogleAccount(repo, GoogleAccountLoginRequest(idToken, null, instanceId, "android_mobile", null, null, null, null, null, "android", null))
            as AuthSuccess).data
        UserAuthTokenManager.saveToken(login.tokenInfo!!, instanceId, "android_mobile", login.user?.id, login.user?.email)
        prefs.saveCurrentUser(login.toCurrentUser())
    }
}

/** Idles the main looper until [done] holds (calls to the stand-in run on other threads). */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
