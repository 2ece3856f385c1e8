/*
 * Implements OkHttp's call factory by handing each request to a client chosen from its URL. The
 * FLV client is built once, on first use, and shares the provider's cookie jar. Every other
 * request goes to NetshortClientProvider.clientFor, which picks a client by host.
 */
package app.network

import com.lordedex.app.data.api.LegacyServerTrust
import java.util.concurrent.TimeUnit
import okhttp3.Call as Response
import okhttp3.Call.Factory as Interceptor
import okhttp3.Request as ForegroundGuard

/**
 * Sends FLV requests (paths ending in .flv, or format=flv / format=http-flv) to a shared
 * client without connect, read or write timeouts; all other requests go to the
 * host-aware client.
 */
class FlvRoutingInterceptor : Interceptor {
    override fun newCall(request: ForegroundGuard): Response {
        val path = request.url.encodedPath.lowercase()
        val format = request.url.queryParameter("format")?.lowercase()
        // Both tests use lowercased text, so "/a.FLV" or "format=HTTP-FLV" match.
        val isFlv = path.endsWith(".flv") ||
                format == "flv" ||
                format == "http-flv"

        val client = if (isFlv) {
            // This is the same monitor the provider's own locked methods use, so flvClient is
            // built only once.
            synchronized(NetshortClientProvider) {
                NetshortClientProvider.flvClient ?: LegacyServerTrust.newHttpClientBuilder(true).apply {
                    followRedirects(true)
                    followSslRedirects(true)
                    connectTimeout(0, TimeUnit.MILLISECONDS)
                    readTimeout(0, TimeUnit.MILLISECONDS)
                    writeTimeout(0, TimeUnit.MILLISECONDS)
                    cookieJar(NetshortClientProvider.cookieJar ?: HeadersBuilder(0).also { NetshortClientProvider.cookieJar = it })
                    retryOnConnectionFailure(true)
                }.build().also { NetshortClientProvider.flvClient = it }
            }
        } else {
            NetshortClientProvider.clientFor(request.url.host)
        }

        return client.newCall(request)
    }
}
