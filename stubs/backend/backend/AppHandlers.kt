// Stand-in for the app's backend, used by the start command and the tests: feedback, crash
// reports, the app session and presence heartbeats.
package backend

import java.util.Locale

class AppSession(val token: String, val sessionId: String, val expiresAt: Long)

private const val SESSION_TTL_S = 900L
private const val PRESENCE_WINDOW_MS = 120_000L
private val PRESENCE_END_EVENTS = setOf("stop", "exit", "offline", "background")

internal fun BackendServer.registerAppRoutes() {
    route("POST", "api/app/send_feedback") { call ->
        if (call.s("category") == null || call.s("message") == null) throw ApiError(400, "Kategori dan pesan wajib diisi.")
        if (call.s("message")!!.length > 2000) throw ApiError(400, "Pesan terlalu panjang (maksimal 2000 karakter).")
        feedbackReports += call.body
        ok(mapOf("status" to "received", "message" to "Terima kasih, masukan sudah diterima."))
    }

    // A report sent again with the same eventId is acknowledged once.
    route("POST", "api/app/send_crash") { call ->
        if (call.s("message") == null || call.s("appInstanceId") == null) throw ApiError(400, "message dan appInstanceId wajib diisi.")
        val eventId = call.s("eventId")
        if (eventId != null && crashReports.any { it.get("eventId")?.asString == eventId }) {
            return@route ok(mapOf("status" to "duplicate", "message" to "Laporan sudah diterima sebelumnya."))
        }
        crashReports += call.body
        ok(mapOf("status" to "received", "message" to "Laporan crash diterima."))
    }

    // One session per app instance: a new request replaces the previous token.
    route("POST", "api/app/session") { call ->
        val appInstanceId = call.s("app_instance_id") ?: throw ApiError(400, "app_instance_id wajib diisi.")
        if (call.s("package_name") != "com.lordedex.app") throw ApiError(403, "Paket aplikasi tidak dikenal.")
        val expiresAt = now() + SESSION_TTL_S * 1000
        val session = AppSession(randomToken(), randomToken(12), expiresAt)
        sessions[appInstanceId] = session
        val trust = if (call.s("apk_sha256") != null && call.s("signing_cert_sha256") != null) "attested" else "basic"
        ok(mapOf("access_token" to session.token, "token_type" to "Bearer", "expires_in" to SESSION_TTL_S,
            "expires_at_epoch_ms" to expiresAt, "session_id" to session.sessionId, "trust_level" to trust))
    }

    // online_count: app instances heard from within the last two minutes that have not signed off.
    route("POST", "api/app/presence/heartbeat") { call ->
        val appInstanceId = call.s("app_instance_id") ?: throw ApiError(400, "app_instance_id wajib diisi.")
        val event = call.s("event_type")?.lowercase(Locale.ROOT) ?: throw ApiError(400, "event_type wajib diisi.")
        presence.values.removeIf { it < now() - PRESENCE_WINDOW_MS }
        if (event in PRESENCE_END_EVENTS) presence.remove(appInstanceId) else presence[appInstanceId] = now()
        ok(mapOf("accepted" to true, "online_count" to presence.size))
    }
}
