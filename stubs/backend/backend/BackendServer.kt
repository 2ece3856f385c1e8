// Stand-in for the app's backend (the real server can't be had), used by the start command and the
// tests. It serves every endpoint of com.lordedex.app.data.api from its own state and the catalogue
// in stubs/backend/catalog.json; the app is pointed at it with -Dlordedex.baseUrl=<baseUrl>.
package backend

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A failed request: HTTP status and body code are the same, as the app's error parsing expects. */
class ApiError(val status: Int, message: String, val errorCode: String? = null, val data: Any? = null,
               val provider: Map<String, String>? = null) : Exception(message)

class Reply(val status: Int, val bytes: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap())

/** One request as the handlers see it: path without the leading '/', decoded query, JSON body. */
class Call(val method: String, val path: String, val query: Map<String, String>, private val headers: Map<String, String>,
           val bodyText: String) {
    val body: JsonObject by lazy {
        if (bodyText.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(bodyText).asJsonObject }.getOrElse { throw ApiError(400, "Body JSON tidak valid.") }
    }

    fun header(name: String): String? = headers[name.lowercase(Locale.ROOT)]
    fun q(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }
    fun s(name: String): String? = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    fun i(name: String): Int? = body.get(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }
    fun strings(name: String): List<String> =
        body.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString } ?: emptyList()

    /** The token of the Authorization header: the app sends it raw or as "<type> <token>". */
    fun bearer(): String? = header("Authorization")?.trim()?.split(Regex("\\s+"))?.lastOrNull()?.takeIf { it.isNotEmpty() }
}

class User(val id: String, val number: Long, val sub: String, var email: String?, var name: String?, val linkedAt: String) {
    /** Devices (app instances) this user signed in on, in first-seen order. */
    val devices = LinkedHashMap<String, Device>()
}

class Device(val appInstanceId: String, var deviceType: String, val firstSeenAt: String, var lastSeenAt: String)

class TokenRec(val token: String, val user: User, val appInstanceId: String, val deviceType: String, val expiresAt: Long,
               val partner: String)

class BackendServer(private val port: Int = 0, catalogFile: File = defaultCatalogFile()) {
    internal val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    internal val catalog: Catalog = Catalog.load(catalogFile, gson)
    internal val random = SecureRandom()
    private val routes = HashMap<String, (Call) -> Reply>()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    @Volatile
    private var clockOffsetMs = 0L

    // State kept while the server runs; handlers run one at a time under this object's lock.
    internal val users = LinkedHashMap<String, User>()
    internal val accessTokens = HashMap<String, TokenRec>()
    internal val refreshTokens = HashMap<String, TokenRec>()
    internal val nonces = HashMap<String, Nonce>()
    internal val pairings = LinkedHashMap<String, Pairing>()
    internal val orders = LinkedHashMap<String, Order>()
    internal val sessions = HashMap<String, AppSession>()
    internal val presence = HashMap<String, Long>()
    internal val mediaCache = HashMap<String, ByteArray>()

    /** The version the update config offers (UpdateApk.kt): one above the app's own unless a test sets it. */
    @Volatile
    var updateVersionCode: Int = appVersionCode() + 1

    /** Video hosts (VideoHosts.kt) that refuse every request: a test's outage, never set over HTTP. */
    val refusedHosts: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Feedback and crash reports received, as sent (JSON objects). */
    val feedbackReports = ArrayList<JsonObject>()
    val crashReports = ArrayList<JsonObject>()

    init {
        registerAuthRoutes()
        registerCatalogRoutes()
        registerPaymentRoutes()
        registerAppRoutes()
        registerUpdateRoutes()
    }

    val baseUrl: String
        get() = "http://localhost:${checkNotNull(http) { "BackendServer not started" }.address.port}/"

    fun start(): BackendServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
        http = server
        executor = pool
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    internal fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes["$method $path"] = handler
    }

    fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    // ---- Controls for tests (plain calls, never reachable over HTTP) ----

    /** Moves the server's clock forward, so tokens, nonces, pairings and orders can expire. */
    fun advanceClock(ms: Long) {
        clockOffsetMs += ms
    }

    /** Marks a pending order paid (completed): its plan's entitlement becomes active. Only tests call this. */
    fun markOrderPaid(orderId: String): Unit = synchronized(this) {
        val order = orders[orderId] ?: throw IllegalArgumentException("unknown order $orderId")
        check(order.status(now()) == "pending") { "order $orderId is ${order.status(now())}" }
        order.completedAt = now()
    }

    /**
     * Signs a user in through the same nonce and google-account endpoints the app uses, and returns
     * the user's access token (e.g. to approve a device-link pairing as another signed-in device).
     */
    fun signIn(email: String, name: String = email.substringBefore('@'), appInstanceId: String = "test-device-" + email): String {
        val client = okhttp3.OkHttpClient()
        fun post(path: String, body: Map<String, Any?>): JsonObject {
            val request = okhttp3.Request.Builder().url(baseUrl + path)
                .post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
            client.newCall(request).execute().use { response ->
                val json = JsonParser.parseString(response.body!!.string()).asJsonObject
                check(response.code == 200) { "$path failed: $json" }
                return json.getAsJsonObject("data")
            }
        }
        val nonce = post("api/app/auth/nonce", mapOf("app_instance_id" to appInstanceId, "device_type" to "android_mobile",
            "ui_mode" to "mobile", "requested_at_epoch_ms" to now())).get("nonce").asString
        val idToken = unsignedIdToken(mapOf("sub" to "sub-$email", "email" to email, "name" to name, "aud" to "test-client", "nonce" to nonce))
        val login = post("api/app/auth/login/google-account", mapOf("id_token" to idToken, "client_id" to "test-client",
            "app_instance_id" to appInstanceId, "platform" to "android"))
        return login.getAsJsonObject("token_info").get("access_token").asString
    }

    // ---- Helpers shared by the handlers ----

    internal fun ok(data: Any?, extra: Map<String, Any?> = emptyMap()): Reply =
        json(200, linkedMapOf("code" to 200, "message" to "OK", "status" to "success") + extra + mapOf("data" to data))

    internal fun json(status: Int, body: Any): Reply =
        Reply(status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")

    internal fun randomToken(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    internal fun iso(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(epochMs))

    /** The signed-in user of the request; unknown or expired access tokens give 401. */
    internal fun userToken(call: Call): TokenRec {
        val token = call.bearer() ?: throw ApiError(401, "Token akses tidak ada.")
        val rec = accessTokens[token] ?: throw ApiError(401, "Token akses tidak dikenal.")
        if (rec.expiresAt <= now()) throw ApiError(401, "Token akses kedaluwarsa.")
        return rec
    }

    /** The user of the request if it carries a valid user token, null if it carries a valid app-session token. */
    internal fun anyToken(call: Call): TokenRec? {
        val token = call.bearer() ?: throw ApiError(401, "Token akses tidak ada.")
        val session = sessions.values.firstOrNull { it.token == token }
        if (session != null) {
            if (session.expiresAt <= now()) throw ApiError(401, "Token sesi kedaluwarsa.")
            return null
        }
        return userToken(call)
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.trimStart('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase(Locale.ROOT) to v.first() }
            val method = if (exchange.requestMethod == "HEAD") "GET" else exchange.requestMethod
            val call = Call(method, path, query, headers, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            if (path.startsWith("media/")) {
                serveMedia(call)
            } else if (path.startsWith("hosts/")) {
                serveHosts(call)
            } else {
                val handler = routes["$method $path"] ?: throw ApiError(404, "Endpoint tidak dikenal: $method /$path")
                synchronized(this) { handler(call) }
            }
        } catch (e: ApiError) {
            json(e.status, linkedMapOf("code" to e.status, "message" to e.message, "status" to "error",
                "error_code" to e.errorCode, "provider" to e.provider, "data" to e.data))
        } catch (e: Exception) {
            json(500, mapOf("code" to 500, "message" to (e.message ?: e.toString()), "status" to "error"))
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", reply.bytes.size.toString())
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            exchange.responseBody.write(reply.bytes)
        }
    }

    companion object {
        /** -Dlordedex.backend.catalog, else stubs/backend/catalog.json under the working directory (the project root). */
        fun defaultCatalogFile(): File =
            File(System.getProperty("lordedex.backend.catalog") ?: "stubs/backend/catalog.json")

        /** An unsigned JWT "base64url(header).base64url(payload)." as the sign-in stand-in makes them. */
        fun unsignedIdToken(payload: Map<String, Any?>): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val gson = Gson()
            return encoder.encodeToString(gson.toJson(mapOf("alg" to "none", "typ" to "JWT")).toByteArray()) + "." +
                encoder.encodeToString(gson.toJson(payload).toByteArray()) + "."
        }
    }
}

/** Starts the stand-in on the port given as first argument (default 8787) and prints its base URL. */
object BackendMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = BackendServer(args.firstOrNull()?.toIntOrNull() ?: 8787).start()
        println(server.baseUrl)
    }
}
