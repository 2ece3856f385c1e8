package com.lordedex.app.start

import app.auth.UserAuthTokenManager
import app.auth.requestContentSize
import app.download.AuthRequestTask
import app.download.AuthSuccess
import app.download.ServerApiRepository
import app.download.execute
import app.download.requestAuthNonce
import app.session.TokenInfo
import backend.BackendServer
import com.lordedex.app.R
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.AuthTokenInfoData
import com.lordedex.app.data.model.GoogleAccountLoginRequest
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.launch.LaunchActivity.Companion.parseServerTimestamp
import com.lordedex.app.ui.launch.LaunchActivity.Companion.sanitizeMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import java.net.URL
import java.time.Instant

/**
 * Signs in through the app's own calls (nonce, Google-account login, UserAuthTokenManager.saveToken);
 * accessSeconds replaces the access token's lifetime the server gave.
 */
internal fun signIn(email: String, accessSeconds: Long? = null): TokenInfo = runBlocking {
    // The nonce is requested with the same appInstanceId that the login sends, because the backend
    // refuses a nonce issued to another app instance; a nonce is used up on success, so each
    // signIn needs a new one.
    val repo = ServerApiRepository()
    val id = UserAuthTokenManager.deviceIdentity()
    val nonce = (repo.requestAuthNonce(AuthNonceRequest(id.appInstanceId, "android_mobile", "mobile", System.currentTimeMillis()))
        as AuthSuccess).data.nonce
    val idToken = BackendServer.unsignedIdToken(mapOf("sub" to "sub-$email", "email" to email, "nonce" to nonce))
    val request = GoogleAccountLoginRequest(idToken, nonce, id.appInstanceId, id.deviceId, null, null, null, null, null, "android", null)
    val login = (repo.execute(AuthRequestTask(repo, request, null, 3)) as AuthSuccess).data
    // Only the app's copy of the lifetime changes; the server still honours its own 600 s, so
    // accessSeconds = 30 makes a token the app treats as stale while the server would accept it.
    val info = login.tokenInfo!!.let { if (accessSeconds == null) it else it.copy(expiresInSeconds = accessSeconds) }
    UserAuthTokenManager.saveToken(info, id.appInstanceId, id.deviceId, login.user?.id, email)
    UserAuthTokenManager.currentAccount()!!
}

/** The rules the start rests on: tokens, messages, server timestamps. */
@RunWith(AppTestRunner::class)
class StartRulesTest {
    @Before
    fun signedOut() = UserAuthTokenManager.clearSession()

    @Test
    fun staleAccessTokenIsRefreshedOnceAndARefusedRefreshEndsTheSession() {
        val first = signIn("segar@example.com", accessSeconds = 30) // within the 45 s margin: stale
        val refreshed = runBlocking { UserAuthTokenManager.fetchValidToken(false) }!!
        assertNotEquals(first.accessToken, refreshed.accessToken)
        assertEquals("segar@example.com", refreshed.email)
        // assertSame shows that the second call, with the new token fresh, returns the stored
        // object itself without another refresh.
        assertSame(refreshed, runBlocking { UserAuthTokenManager.fetchValidToken(false) })
        // The server rotated the pair, so the first refresh token is refused (401): signed out.
        UserAuthTokenManager.saveToken(AuthTokenInfoData(first.accessToken, 30, first.refreshToken), first.appInstanceId, null, null, null)
        // A refused refresh leaves nothing behind: the call answers null and the stored account is
        // cleared too.
        assertNull(runBlocking { UserAuthTokenManager.fetchValidToken(false) })
        assertNull(UserAuthTokenManager.currentAccount())
    }

    @Test
    fun authInterceptorRefreshesOnA401AndAnswersLocallyWithoutAToken() {
        val first = signIn("tamu@example.com")
        TestBackend.server.advanceClock(11 * 60_000L) // the server's access token expired; the app's copy looks fresh
        // The server answers 401; the interceptor refreshes and retries, so the caller sees only
        // the final 200 and the stored token changes.
        assertEquals(200, runBlocking { ServerApiClient.instance.getAccountStatus() }.code)
        assertNotEquals(first.accessToken, UserAuthTokenManager.currentAccount()!!.accessToken)

        UserAuthTokenManager.clearSession()
        // With no stored session, the 401's message is the app's own resource string, not the
        // backend's error text.
        val refused = runCatching { runBlocking { ServerApiClient.instance.getAccountStatus() } }.exceptionOrNull() as HttpException
        assertEquals(401, refused.code())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_auth_error_access_token_missing), refused.message())
    }

    @Test
    fun updateSizeFromAPartialFirstByteAnswerIsTheWholeFile() {
        // The first-byte GET that the update download falls back to is answered 206 with Content-Length 1.
        val url = TestBackend.server.baseUrl + "media/sub/film/fm-detektif-kota-s2e6.srt"
        // The expected size comes from downloading the whole file, so requestContentSize must
        // report the full length although this answer's Content-Length is 1.
        assertEquals(URL(url).readBytes().size.toLong(), requestContentSize(url, "GET", "bytes=0-0"))
    }

    @Test
    fun sanitizeMessageHidesBackendAddresses() {
        // Connection and DNS failures become fixed messages; in other text, URLs, IP addresses and
        // host names become [backend] and outer spaces are trimmed.
        assertEquals("Koneksi ke server belum berhasil.", sanitizeMessage("Failed to connect to api.example.com/10.0.0.2:443"))
        assertEquals("Domain server belum bisa dijangkau.", sanitizeMessage("Unable to resolve host \"api.example.com\""))
        assertEquals("Gagal [backend] (kode [backend]) di [backend]", sanitizeMessage(" Gagal https://api.example.com/v1 (kode 10.1.2.3) di cdn.example.org "))
        assertEquals("Versi 1.2.3", sanitizeMessage("Versi 1.2.3"))
    }

    @Test
    fun parseServerTimestampReadsUtcAndOffsetForms() {
        val at = Instant.parse("2024-05-06T07:08:09Z").toEpochMilli()
        assertEquals(at, parseServerTimestamp("2024-05-06T07:08:09Z"))
        assertEquals(at + 123, parseServerTimestamp(" 2024-05-06T07:08:09.123Z "))
        // Offsets are converted to UTC: 14:08 at +07:00 is 07:08Z, the first case's instant, and
        // .500 adds 500 ms.
        assertEquals(at, parseServerTimestamp("2024-05-06T14:08:09+07:00"))
        assertEquals(at + 500, parseServerTimestamp("2024-05-06T14:08:09.500+07:00"))
        // A non-ISO date or a blank string gives null rather than an exception.
        assertNull(parseServerTimestamp("06/05/2024"))
        assertNull(parseServerTimestamp("  "))
    }
}
