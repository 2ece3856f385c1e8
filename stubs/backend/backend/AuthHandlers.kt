// Stand-in for the app's backend, used by the start command and the tests: sign-in, tokens,
// device-link pairing and account status (api/app/auth/*, api/app/account/status).
//
// Google sign-in contract (the app's credential stand-in follows it):
//  1. POST api/app/auth/nonce {app_instance_id, device_type, ui_mode, requested_at_epoch_ms}
//     -> data {nonce, expires_in_seconds: 300}.
//  2. The ID token sent to POST api/app/auth/login/google-account (field id_token) is an unsigned JWT
//     "base64url(header).base64url(payload)." (no padding; header e.g. {"alg":"none","typ":"JWT"};
//     the part after the last '.' is not checked). Payload fields: sub (required), email, name,
//     aud, nonce (required), optional exp (epoch seconds).
//  3. It is accepted when the nonce is one this server issued, not expired, not used yet, and issued
//     to the same app_instance_id; when the request's nonce field is set it must equal the payload
//     nonce; exp, if set, must be in the future. The nonce is then used up. Otherwise: HTTP 401,
//     body {code: 401, message}. (The app sends the nonce in client_id, so aud is not compared.)
//  4. Success: data {token_info {access_token, expires_in: 600, refresh_token, refresh_expires_in,
//     token_type: "Bearer"}, user {id, user_number, google_sub, email, display_name, provider: "google", linked_at}}.
// Access tokens go in the Authorization header, raw or as "Bearer <token>"; unknown or expired
// ones give HTTP 401. refresh-token rotates both tokens (the old pair stops working).
package backend

import com.google.gson.JsonParser
import java.util.Base64
import java.util.Locale

class Nonce(val appInstanceId: String, val expiresAt: Long) {
    var used = false
}

class Pairing(val deviceCode: String, val userCode: String, val appInstanceId: String, val deviceType: String, val expiresAt: Long) {
    var approvedBy: User? = null
    var grantToken: String? = null
    var grantExpiresAt = 0L
    var cancelled = false
    var completed = false

    fun status(now: Long) = when {
        completed -> "completed"
        cancelled -> "cancelled"
        approvedBy != null -> if (now < grantExpiresAt) "approved" else "expired"
        now >= expiresAt -> "expired"
        else -> "pending"
    }
}

private const val ACCESS_TTL_S = 600L
private const val REFRESH_TTL_S = 2_592_000L
private const val NONCE_TTL_S = 300
private const val PAIRING_TTL_S = 900
private const val GRANT_TTL_S = 120
private const val USER_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

internal fun BackendServer.userJson(user: User) = mapOf("id" to user.id, "user_number" to user.number, "google_sub" to user.sub,
    "email" to user.email, "display_name" to user.name, "provider" to "google", "linked_at" to user.linkedAt)

/** New access and refresh tokens of a user on one app instance, which is recorded as the user's device. */
private fun BackendServer.issueTokens(user: User, appInstanceId: String, deviceType: String): Map<String, Any?> {
    val seen = iso(now())
    user.devices.getOrPut(appInstanceId) { Device(appInstanceId, deviceType, seen, seen) }.apply {
        this.deviceType = deviceType
        lastSeenAt = seen
    }
    val access = randomToken()
    val refresh = randomToken(32)
    accessTokens[access] = TokenRec(access, user, appInstanceId, deviceType, now() + ACCESS_TTL_S * 1000, refresh)
    refreshTokens[refresh] = TokenRec(refresh, user, appInstanceId, deviceType, now() + REFRESH_TTL_S * 1000, access)
    return mapOf("access_token" to access, "expires_in" to ACCESS_TTL_S, "refresh_token" to refresh,
        "refresh_expires_in" to REFRESH_TTL_S, "token_type" to "Bearer")
}

private fun BackendServer.revoke(rec: TokenRec) {
    accessTokens.remove(rec.token)
    refreshTokens.remove(rec.token)
    accessTokens.remove(rec.partner)
    refreshTokens.remove(rec.partner)
}

private fun BackendServer.pairingOf(deviceCode: String?, appInstanceId: String?): Pairing =
    pairings[deviceCode ?: throw ApiError(400, "device_code wajib diisi.")]?.takeIf { it.appInstanceId == appInstanceId }
        ?: throw ApiError(404, "Pairing tidak ditemukan.")

internal fun BackendServer.registerAuthRoutes() {
    route("POST", "api/app/auth/nonce") { call ->
        val appInstanceId = call.s("app_instance_id") ?: throw ApiError(400, "app_instance_id wajib diisi.")
        val nonce = randomToken()
        nonces[nonce] = Nonce(appInstanceId, now() + NONCE_TTL_S * 1000L)
        ok(mapOf("nonce" to nonce, "expires_in_seconds" to NONCE_TTL_S))
    }

    route("POST", "api/app/auth/login/google-account") { call ->
        val appInstanceId = call.s("app_instance_id") ?: throw ApiError(400, "app_instance_id wajib diisi.")
        val idToken = call.s("id_token") ?: throw ApiError(400, "id_token wajib diisi.")
        val payload = runCatching {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(idToken.split('.')[1].trimEnd('=')))).asJsonObject
        }.getOrElse { throw ApiError(401, "Token Google tidak valid.") }
        fun claim(name: String) = payload.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        val sub = claim("sub") ?: throw ApiError(401, "Token Google tanpa akun (sub).")
        val nonceValue = claim("nonce") ?: throw ApiError(401, "Token Google tanpa nonce.")
        val nonce = nonces[nonceValue]
        when {
            nonce == null || nonce.used || nonce.expiresAt <= now() -> throw ApiError(401, "Nonce tidak dikenal, kedaluwarsa, atau sudah dipakai.")
            nonce.appInstanceId != appInstanceId -> throw ApiError(401, "Nonce diterbitkan untuk perangkat lain.")
            call.s("nonce")?.let { it != nonceValue } == true -> throw ApiError(401, "Nonce tidak cocok dengan token.")
            claim("exp")?.toLongOrNull()?.let { it * 1000 <= now() } == true -> throw ApiError(401, "Token Google kedaluwarsa.")
        }
        nonce!!.used = true
        val user = users.getOrPut(sub) { User("u${users.size + 1}", 1000L + users.size + 1, sub, null, null, iso(now())) }
        claim("email")?.let { user.email = it }
        claim("name")?.let { user.name = it }
        val deviceType = if (call.s("platform").orEmpty().contains("tv", true)) "android_tv" else "android_mobile"
        ok(mapOf("token_info" to issueTokens(user, appInstanceId, deviceType), "user" to userJson(user)))
    }

    route("POST", "api/app/auth/refresh-token") { call ->
        val token = call.s("refresh_token") ?: throw ApiError(400, "refresh_token wajib diisi.")
        val rec = refreshTokens[token] ?: throw ApiError(401, "Refresh token tidak dikenal.")
        if (rec.expiresAt <= now()) {
            revoke(rec)
            throw ApiError(401, "Refresh token kedaluwarsa.")
        }
        if (rec.appInstanceId != call.s("app_instance_id")) throw ApiError(401, "Refresh token milik perangkat lain.")
        revoke(rec)
        ok(mapOf("token_info" to issueTokens(rec.user, rec.appInstanceId, rec.deviceType)))
    }

    route("POST", "api/app/auth/logout") { call ->
        val rec = userToken(call)
        revoke(rec)
        call.s("refresh_token")?.let { refreshTokens[it] }?.takeIf { it.user === rec.user }?.let { revoke(it) }
        ok(mapOf("revoked" to true))
    }

    route("GET", "api/app/auth/me") { call ->
        val rec = userToken(call)
        ok(mapOf("is_authenticated" to true, "provider" to "google", "user" to userJson(rec.user)))
    }

    route("GET", "api/app/account/status") { call ->
        val rec = userToken(call)
        val premium = premiumFor(rec)
        ok(mapOf("is_authenticated" to true, "server_time" to iso(now()), "cache_ttl_seconds" to 300, "cache_policy" to "private",
            "user" to userJson(rec.user), "access" to premium.access, "premium" to premium.json))
    }

    // Device link: the TV starts a pairing and polls its status; a signed-in device approves it by
    // device or user code; the TV then exchanges the one-time grant for its own tokens.
    route("POST", "api/app/auth/device/pairing") { call ->
        val appInstanceId = call.s("app_instance_id") ?: throw ApiError(400, "app_instance_id wajib diisi.")
        val deviceType = call.s("device_type") ?: throw ApiError(400, "device_type wajib diisi.")
        val userCode = (1..8).map { USER_CODE_CHARS[random.nextInt(USER_CODE_CHARS.length)] }.joinToString("").chunked(4).joinToString("-")
        val pairing = Pairing(randomToken(), userCode, appInstanceId, deviceType, now() + PAIRING_TTL_S * 1000L)
        pairings[pairing.deviceCode] = pairing
        ok(mapOf("device_code" to pairing.deviceCode, "user_code" to userCode, "verification_uri" to "${baseUrl}link",
            "verification_uri_complete" to "${baseUrl}link?user_code=$userCode", "expires_in_seconds" to PAIRING_TTL_S,
            "interval_seconds" to 5, "status" to "pending"))
    }

    route("GET", "api/app/auth/device/status") { call ->
        val pairing = pairingOf(call.q("device_code"), call.q("app_instance_id"))
        val status = pairing.status(now())
        ok(mapOf("status" to status, "approved" to (status == "approved"), "is_authenticated" to (status == "approved"),
            "interval_seconds" to 5, "grant_token" to pairing.grantToken?.takeIf { status == "approved" },
            "grant_expires_in" to if (status == "approved") ((pairing.grantExpiresAt - now()) / 1000).toInt() else null))
    }

    route("POST", "api/app/auth/device/approve") { call ->
        val rec = userToken(call)
        val codes = listOfNotNull(call.s("device_code"), call.s("user_code"))
        if (codes.isEmpty()) throw ApiError(400, "Kode perangkat wajib diisi.")
        val pairing = pairings.values.firstOrNull { p -> codes.any { it == p.deviceCode || it.uppercase(Locale.ROOT) == p.userCode } }
            ?: throw ApiError(404, "Kode perangkat tidak ditemukan.")
        when (val status = pairing.status(now())) {
            "pending" -> Unit
            "expired" -> throw ApiError(410, "Kode perangkat sudah kedaluwarsa.")
            else -> throw ApiError(409, "Kode perangkat sudah $status.")
        }
        pairing.approvedBy = rec.user
        pairing.grantToken = randomToken()
        pairing.grantExpiresAt = now() + GRANT_TTL_S * 1000L
        ok(mapOf("approved" to true, "status" to "approved",
            "linked_device_name" to if (pairing.deviceType.contains("tv", true)) "Android TV" else "Android"))
    }

    route("POST", "api/app/auth/device/exchange") { call ->
        val grant = call.s("grant_token") ?: throw ApiError(400, "grant_token wajib diisi.")
        val pairing = pairings.values.firstOrNull { it.grantToken == grant } ?: throw ApiError(401, "Grant tidak dikenal.")
        if (pairing.appInstanceId != call.s("app_instance_id")) throw ApiError(403, "Grant milik perangkat lain.")
        if (pairing.status(now()) != "approved") throw ApiError(410, "Grant sudah ${pairing.status(now())}.")
        pairing.completed = true
        val user = pairing.approvedBy!!
        ok(mapOf("token_info" to issueTokens(user, pairing.appInstanceId, call.s("device_type") ?: pairing.deviceType),
            "user" to userJson(user)))
    }

    route("POST", "api/app/auth/device/cancel") { call ->
        val pairing = pairingOf(call.s("device_code"), call.s("app_instance_id"))
        val status = pairing.status(now())
        if (status != "pending" && status != "approved") throw ApiError(409, "Pairing sudah $status.")
        pairing.cancelled = true
        ok(mapOf("cancelled" to true))
    }
}
