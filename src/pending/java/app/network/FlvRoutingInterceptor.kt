package app.network

import calls.Response
import com.lordedex.app.data.api.LegacyServerTrust
import http.ForegroundGuard
import http.HttpClient
import http.Interceptor
import java.util.concurrent.TimeUnit

/**
 * Sends FLV requests (paths ending in .flv, or format=flv / format=http-flv) to a shared
 * client without connect, read or write timeouts; all other requests go to the
 * host-aware client.
 */
class FlvRoutingInterceptor : Interceptor {
    override fun intercept(request: ForegroundGuard): Response {
        // Path and format value are lowercased, so ".FLV" or "format=HTTP-FLV" still route as FLV.
        val path = request.url.encodedPath.lowercase()
        val format = request.url.queryParameter("format")?.lowercase()
        val isFlv = path.endsWith(".flv") ||
                format == "flv" ||
                format == "http-flv"

        val client = if (isFlv) {
            // Same monitor as clientFor and getOrCreateDefaultClient, so only one FLV client is
            // built and it shares the provider's cookie jar.
            synchronized(NetshortClientProvider) {
                NetshortClientProvider.flvClient ?: HttpClient(LegacyServerTrust.newHttpClientBuilder(launchConfig = true).apply {
                    followRedirects = true
                    followSslRedirects = true
                    // Zero disables the timeout, so a long stream is never cut off while idle
                    // between chunks.
                    connectTimeout(0, TimeUnit.MILLISECONDS)
                    readTimeout(0, TimeUnit.MILLISECONDS)
                    writeTimeout(0, TimeUnit.MILLISECONDS)
                    cookieJar = NetshortClientProvider.cookieJar ?: HeadersBuilder(0).also { NetshortClientProvider.cookieJar = it }
                    retryOnConnectionFailure = true
                }).also { NetshortClientProvider.flvClient = it }
            }
        } else {
            NetshortClientProvider.clientFor(request.url.host)
        }

        return client.newCall(request)
    }
}
