package app.network

import app.auth.LazyValueProvider
import app.stream.StreamResolver
import app.ui.surface.SurfaceHolderGroup
import com.lordedex.app.data.api.LegacyServerTrust
import http.HttpClient
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.ConcurrentHashMap
import store.SessionStore

object NetshortClientProvider {

    var netshortClient: HttpClient? = null
    var defaultClient: HttpClient? = null
    var flvClient: HttpClient? = null
    var cookieJar: HeadersBuilder? = null
    var cookieStore: SessionStore? = null

    val bufferPool = StreamResolver(LazyValueProvider(15))
    val altBufferPool = StreamResolver(LazyValueProvider(16))
    val limiter = SurfaceHolderGroup(11)

    val clientsByHost = ConcurrentHashMap<String, HttpClient>()

    fun isNetshortHost(host: String?): Boolean {
        // Null or blank hosts never match; otherwise a case-insensitive suffix test, so
        // "api.netshort.com" matches.
        if (host == null || host.isBlank()) return false
        return host.endsWith("netshort.com", ignoreCase = true) ||
                host.endsWith("awscdn.netshort.com", ignoreCase = true)
    }

    fun clientFor(host: String?): HttpClient {
        return if (isNetshortHost(host)) {
            synchronized(this) {
                // Built once under the object's lock; if building throws, the default client is
                // returned and creation is retried on the next call.
                netshortClient ?: try {
                    val builder = LegacyServerTrust.newNetshortHttpClientBuilder(launchConfig = true).apply {
                        followRedirects = true
                        followSslRedirects = true
                    }
                    // The netshort and FLV clients share one jar, created by whichever is built
                    // first.
                    builder.cookieJar = cookieJar ?: HeadersBuilder(0).also { cookieJar = it }
                    HttpClient(builder).also { netshortClient = it }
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
            // Installs a process-wide java.net handler that accepts cookies only from the server
            // that set them.
            CookieHandler.setDefault(cookieManager)

            // Always a fresh jar here; clients built later reuse it, while clients already built
            // keep the jar they were given.
            cookieJar = HeadersBuilder(0)

            defaultClient = HttpClient(LegacyServerTrust.newHttpClientBuilder(launchConfig = true).apply {
                followRedirects = true
                followSslRedirects = true
                cookieJar = NetshortClientProvider.cookieJar!!
            })
        }
        return defaultClient!!
    }
}
