package com.lordedex.app.data.api

import app.cert.TrustedIssuerStore
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import app.network.NetshortClientProvider
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.internal.tls.BasicCertificateChainCleaner

/**
 * OkHttp client builders for the backend and the media hosts. With legacy trust on, a server chain
 * that the platform rejects as sent (out of order, with extra or expired cross-signed
 * certificates) is cleaned to a path ending at one of the platform's trusted roots, found by issuer
 * and signature, and that path is checked by the platform again. Nothing the platform would not
 * trust on a clean chain is accepted.
 */
object LegacyServerTrust {

    private val platformTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val legacyTrustManager: X509TrustManager by lazy {
        val platform = platformTrustManager
        val cleaner = BasicCertificateChainCleaner(TrustedIssuerStore(*platform.acceptedIssuers))
        object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                platform.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                try {
                    platform.checkServerTrusted(chain, authType)
                } catch (error: CertificateException) {
                    val cleaned = try {
                        cleaner.clean(chain.toList(), "").map { it as X509Certificate }
                    } catch (cleanError: Exception) {
                        throw error
                    }
                    platform.checkServerTrusted(cleaned.toTypedArray(), authType)
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers
        }
    }

    /** The video hosts the extractors call (app/extractor, app/mega), with their subdomains. */
    private val videoHosts = Regex("(^|\\.)(dailymotion\\.com|dai\\.ly|ok\\.ru|odnoklassniki\\.ru|mega\\.nz|mega\\.co\\.nz)$")

    fun newHttpClientBuilder(enableLegacyTrust: Boolean): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        if (enableLegacyTrust) {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(legacyTrustManager), null)
            builder.sslSocketFactory(sslContext.socketFactory, legacyTrustManager)
        }
        // -Dlordedex.videoHostsUrl=<url>: requests for the video hosts go to <url><host>/<path> instead (a
        // stand-in on this machine), with the cookies the app keeps for the host.
        System.getProperty("lordedex.videoHostsUrl")?.toHttpUrlOrNull()?.let { base ->
            builder.addInterceptor { chain ->
                val url = chain.request().url
                if (!videoHosts.containsMatchIn(url.host)) return@addInterceptor chain.proceed(chain.request())
                val target = base.newBuilder().addPathSegment(url.host).addEncodedPathSegments(url.encodedPath.drop(1))
                    .encodedQuery(url.encodedQuery).build()
                val cookies = NetshortClientProvider.cookieJar?.loadForRequest(url).orEmpty()
                chain.proceed(chain.request().newBuilder().url(target)
                    .apply { if (cookies.isNotEmpty()) header("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" }) }.build())
            }
        }
        return builder
    }

    /** Builder for the netshort hosts; they take the same trust as the other clients. */
    fun newNetshortHttpClientBuilder(enableLegacyTrust: Boolean): OkHttpClient.Builder =
        newHttpClientBuilder(enableLegacyTrust)
}
