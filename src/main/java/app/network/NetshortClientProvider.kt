/*
 * Holds the app's shared OkHttp clients and the cookie jar they use, and creates each client
 * lazily under this object's lock. clientFor sends netshort hosts to a dedicated client.
 * Everything else, and any netshort request whose client failed to build, goes to the default
 * client. FlvRoutingInterceptor adds a third, FLV-only client on the same lock.
 */
package app.network

import app.auth.EncodedStringTables
import app.auth.LazyValueProvider
import app.lang.StreamResolver
import com.lordedex.app.data.api.LegacyServerTrust
import com.lordedex.app.data.api.ServerApiClient
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient as HttpClient
import store.SessionStore

object NetshortClientProvider {

    var netshortClient: HttpClient? = null
    var defaultClient: HttpClient? = null
    var flvClient: HttpClient? = null
    /**
     * Whichever client is built first creates this jar. getOrCreateDefaultClient always installs a
     * fresh jar, so clients built after that point use a different instance.
     */
    var cookieJar: HeadersBuilder? = null
    var cookieStore: SessionStore? = null

    val bufferPool = StreamResolver(LazyValueProvider(15))
    val altBufferPool = StreamResolver(LazyValueProvider(16))

    val clientsByHost = ConcurrentHashMap<String, HttpClient>()

    /**
     * Headers of the media source being played; every media request carries them (see
     * PlaybackCache.buildRequestHeaders).
     */
    val globalHeaders = ConcurrentHashMap<String, String>()

    /** Host of the backend in use; media from it carries the user's access token. */
    val authHost: String
        get() = ServerApiClient.BASE_URL.toHttpUrlOrNull()?.host.orEmpty()

    /** The app's own hosts, which take the user's access token as well. */
    val authHosts: List<String> by lazy {
        listOf(EncodedStringTables.lazyDecoder3, EncodedStringTables.lazyDecoder4, EncodedStringTables.lazyDecoder5)
            .map { it.value }
    }

    fun isNetshortHost(host: String?): Boolean {
        // Null or blank hosts are never netshort; otherwise the check is a case-insensitive suffix
        // test, so "cdn.NetShort.com" matches.
        if (host == null || host.isBlank()) return false
        return host.endsWith("netshort.com", ignoreCase = true) ||
                host.endsWith("awscdn.netshort.com", ignoreCase = true)
    }

    fun clientFor(host: String?): HttpClient {
        return if (isNetshortHost(host)) {
            synchronized(this) {
                netshortClient ?: try {
                    val builder = LegacyServerTrust.newNetshortHttpClientBuilder(true).apply {
                        followRedirects(true)
                        followSslRedirects(true)
                    }
                    builder.cookieJar(cookieJar ?: HeadersBuilder(0).also { cookieJar = it })
                    builder.build().also { netshortClient = it }
                } catch (e: Exception) {
                    getOrCreateDefaultClient()
                }
            }
        } else {
            getOrCreateDefaultClient()
        }
    }

    @Synchronized
    fun getOrCreateDefaultClient(): HttpClient {
        if (defaultClient == null) {
            val cookieManager = CookieManager().apply {
                setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            }
            // Sets the process-wide java.net default handler, which accepts cookies only from the
            // server that sent them; OkHttp itself uses the jar set below.
            CookieHandler.setDefault(cookieManager)

            cookieJar = HeadersBuilder(0)

            defaultClient = LegacyServerTrust.newHttpClientBuilder(true).apply {
                followRedirects(true)
                followSslRedirects(true)
                cookieJar(NetshortClientProvider.cookieJar!!)
            }.build()
        }
        // Non-null here because the assignment above runs under the same lock.
        return defaultClient!!
    }
}
