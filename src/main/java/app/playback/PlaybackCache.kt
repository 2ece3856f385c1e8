/*
 * Creates and keeps the media caches, data source factories and download manager for streaming and
 * offline playback, each built once on first use. A request passes through an outer
 * least-recently-used playback cache, then a read-only view of the download cache, then
 * DefaultDataSource, and finally OkHttp, where a resolving layer adds headers from
 * buildRequestHeaders. Both caches and the download manager share one database provider, and every
 * getter that creates state is synchronized on the object. setUrlHeaders and setCookies feed
 * per-URL headers and cookies into that request path. releaseVideoCache and reset tear the
 * playback cache down so that the next getter builds it again.
 */
package app.playback

import android.content.Context
import android.net.Uri
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.DownloadManager
import app.auth.UserAuthTokenManager
import app.extractor.ExtractorResult
import h6.DownloadManager as DownloadRepository
import app.network.FlvRoutingInterceptor as MediaCallFactory
import app.network.NetshortClientProvider
import coil.annotation.ExperimentalCoilApi
import coil.imageLoader
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Executors

object PlaybackCache {

    /**
     * Set once both attempts to open the playback cache fail; getPlaybackCache then returns null
     * without retrying until releaseVideoCache clears it.
     */
    private var cacheDisabled = false
    private var networkClient: DataSource.Factory? = null

    private var databaseProvider: StandaloneDatabaseProvider? = null

    /** Streamed data past this size is evicted, least recently used first; downloads are kept apart. */
    private const val PLAYBACK_CACHE_MAX_BYTES = 512L * 1024 * 1024

    private var videoCache: SimpleCache? = null
    private var downloadCache: SimpleCache? = null
    private var downloadManager: DownloadManager? = null

    /**
     * Inner layer that only reads the download cache; it is built once and never cleared, not even
     * by releaseVideoCache.
     */
    private var cacheDataSource: CacheDataSource.Factory? = null
    /**
     * Outer layer over the playback cache, or the inner layer itself when that cache is off or
     * unavailable; releaseVideoCache clears it so it is rebuilt.
     */
    private var cacheDataSourceFactory: DataSource.Factory? = null

    @Synchronized
    fun getDatabaseProvider(context: Context): DatabaseProvider {
        // Built from the application context so the singleton holds no activity; both caches and
        // the download manager share it.
        if (databaseProvider == null) {
            databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
        }
        return databaseProvider!!
    }


    @Synchronized
    fun getDownloadCache(context: Context): Cache {
        // NoOpCacheEvictor never evicts, so downloaded media stays until it is removed explicitly.
        if (downloadCache == null) {
            val downloadDir = File(context.getExternalFilesDir(null), "downloads")

            downloadCache = SimpleCache(
                downloadDir,
                NoOpCacheEvictor(),
                getDatabaseProvider(context)
            )
        }

        return downloadCache!!
    }


    @Synchronized
    fun getDownloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            // Uses the same network factory as playback, so downloads get the same headers,
            // cookies and clients.
            val manager = DownloadManager(
                context,
                getDatabaseProvider(context),
                getDownloadCache(context),
                getNetworkDataSourceFactory(),
                Executors.newFixedThreadPool(6)
            )
            // Five downloads may run at once; the setter is called only when the current limit
            // differs.
            if (manager.maxParallelDownloads != 5) {
                manager.maxParallelDownloads = 5
            }
            downloadManager = manager
        }
        return downloadManager!!
    }

    @Synchronized
    fun getNetworkDataSourceFactory(): DataSource.Factory {
        // Built once, so every later factory shares this resolving layer.
        if (networkClient == null) {
            // Every media request goes through the host-aware OkHttp clients with the headers of
            // buildRequestHeaders.
            networkClient = ResolvingDataSource.Factory(OkHttpDataSource.Factory(MediaCallFactory())) { dataSpec ->
                dataSpec.withRequestHeaders(buildRequestHeaders(dataSpec.uri, dataSpec.httpRequestHeaders))
            }
        }
        return networkClient!!
    }

    @Synchronized
    fun getPlaybackCache(context: Context): Cache? {
        // Once disabled, callers stream without the playback cache until releaseVideoCache resets
        // the flag.
        if (cacheDisabled) {
            return null
        }

        if (videoCache == null) {
            try {
                val cacheKey = File(context.cacheDir, "videocache")

                videoCache = SimpleCache(
                    cacheKey,
                    LeastRecentlyUsedCacheEvictor(PLAYBACK_CACHE_MAX_BYTES),
                    getDatabaseProvider(context)
                )

            } catch (e: Exception) {
                // SimpleCache fails, for example, when its folder is already locked by another
                // instance, so the folder is cleared and opened a second time.
                e.printStackTrace()

                // Hapus direktori cache lalu coba buat ulang
                try {
                    val cacheKey = File(context.cacheDir, "videocache")

                    if (cacheKey.exists()) {
                        cacheKey.deleteRecursively()
                    }

                    videoCache = SimpleCache(
                        cacheKey,
                        LeastRecentlyUsedCacheEvictor(PLAYBACK_CACHE_MAX_BYTES),
                        getDatabaseProvider(context)
                    )

                } catch (e2: Exception) {
                    e2.printStackTrace()

                    // A second failure is final, so the following calls do not repeat the
                    // delete-and-retry work.
                    cacheDisabled = true

                    return null
                }
            }
        }

        return videoCache
    }


    @Synchronized
    fun getCacheDataSourceFactory(
        context: Context,
        cacheEnabled: Boolean
    ): DataSource.Factory {

        // Building the network factory first also creates it for the download manager when needed.
        val upstream = getNetworkDataSourceFactory()

        if (cacheDataSource == null) {

            val builder = CacheDataSource.Factory()

            builder.setCache(getDownloadCache(context))
            // DefaultDataSource serves local file, asset and content URIs itself and hands network
            // URIs to the header-adding factory.
            builder.setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, upstream))
            // Cache unduhan hanya dibaca, tidak ditulis
            builder.setCacheWriteDataSinkFactory(null)
            // If reading from the download cache fails, the read falls through to upstream instead
            // of failing playback.
            builder.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            cacheDataSource = builder
        }

        val playbackFactory = cacheDataSource!!

        // When the caller does not want caching, playback still reads finished downloads but
        // stores nothing new.
        if (!cacheEnabled) {
            return playbackFactory
        }

        if (cacheDataSourceFactory == null) {
            val applicationContext = context.applicationContext
            val sharedPreferences = applicationContext.getSharedPreferences("video_streaming_pref", Context.MODE_PRIVATE)
            applicationContext.getSharedPreferences("lordedex_payment_cache", Context.MODE_PRIVATE)
            applicationContext.getSharedPreferences("lordedex_app_instance", Context.MODE_PRIVATE)
            applicationContext.getSharedPreferences("lordedex_user_auth", Context.MODE_PRIVATE)

            // The preference is read only when the outer factory is built, so a later change takes
            // effect after releaseVideoCache clears it.
            val playbackCache = if (sharedPreferences.getBoolean("playback_cache_enabled", true)) {
                getPlaybackCache(context)
            } else {
                null
            }

            // If the playback cache is unavailable, that result is also memoized, and the fallback
            // is kept until releaseVideoCache runs.
            cacheDataSourceFactory =
                if (playbackCache != null) {
                    CacheDataSource.Factory()
                        .setCache(playbackCache)
                        .setUpstreamDataSourceFactory(playbackFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                } else {
                    playbackFactory
                }
        }

        return cacheDataSourceFactory!!
    }

    /**
     * Each source is layered in turn, and a later putAll replaces an earlier value for the same
     * exact key: base set, global headers, per-URL headers, download item headers, then the
     * request's own headers. Authorization and User-Agent are added only when no key matches them,
     * ignoring case. Not synchronized, so it may run on loader threads while the object's lock is
     * held elsewhere.
     */
    fun buildRequestHeaders(uri: Uri, requestHeaders: Map<String, String>?): LinkedHashMap<String, String> {
        val isBrowserHost = NetshortClientProvider.isNetshortHost(uri.host)
        // Hosts that isNetshortHost accepts get a full browser navigation header set; all others
        // get a minimal Accept set.
        val headers = if (isBrowserHost) {
            linkedMapOf(
                "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7",
                "Accept-Language" to "id-ID,id;q=0.9,en-US;q=0.8,en;q=0.7",
                "Connection" to "keep-alive",
                "Upgrade-Insecure-Requests" to "1",
                "sec-ch-ua" to "\"Not_A Brand\";v=\"8\", \"Chromium\";v=\"120\", \"Google Chrome\";v=\"120\"",
                "sec-ch-ua-mobile" to "?1",
                "sec-ch-ua-platform" to "\"Android\"",
                "sec-fetch-dest" to "document",
                "sec-fetch-mode" to "navigate",
                "sec-fetch-site" to "none",
                "sec-fetch-user" to "?1"
            )
        } else {
            linkedMapOf(
                "Accept" to "*/*",
                "Accept-Language" to "id-ID,id;q=0.9,en-US;q=0.8,en;q=0.7",
                "Connection" to "keep-alive"
            )
        }

        headers.putAll(NetshortClientProvider.globalHeaders)

        // Lookup uses the exact URI string, so the URL must match the one stored by setUrlHeaders.
        val urlHeaders = NetshortClientProvider.urlHeaderStore.headersByUrl[uri.toString()]
        if (urlHeaders != null) {
            headers.putAll(urlHeaders)
        }

        // Download headers are consulted only after the download manager exists.
        if (DownloadRepository.exoDownloadManager != null) {
            val urlString = uri.toString()
            // Pakai header item unduhan untuk URL ini, atau item yang direktorinya menjadi awalan URL
            val localHeaders = DownloadRepository.findByUrl(urlString)?.headers
                ?: DownloadRepository.downloads.value?.firstOrNull { item ->
                    val id = item.id
                    val itemHeaders = item.headers
                    !itemHeaders.isNullOrEmpty() &&
                        id.startsWith("http") &&
                        urlString.startsWith(id.substringBeforeLast("/"))
                }?.headers
            if (localHeaders != null) {
                headers.putAll(localHeaders)
            }
        }

        // Headers set on the DataSpec itself win over every stored source.
        if (requestHeaders != null) {
            headers.putAll(requestHeaders)
        }

        val host = uri.host
        if (host != null && !host.isBlank()) {
            // The host matches authHost or any entry of authHosts, ignoring case.
            val isAuthHost = host.equals(NetshortClientProvider.authHost, ignoreCase = true) ||
                NetshortClientProvider.authHosts.any { host.equals(it, ignoreCase = true) }

            if (isAuthHost && headers.keys.none { it.equals("Authorization", ignoreCase = true) }) {
                // The access token is stored as-is, with no scheme prefix, and a blank or null
                // token adds nothing.
                UserAuthTokenManager.getAccessToken()
                    ?.takeIf(String::isNotBlank)
                    ?.let { headers["Authorization"] = it }
            }
        }

        if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            headers["User-Agent"] =
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        }

        return headers
    }

    /** Keeps headers for an extractor's link and its streams; buildRequestHeaders adds them for those URLs. */
    fun setUrlHeaders(extracted: ExtractorResult, headers: Map<String, String>?) {
        // Null or empty headers leave earlier entries for these URLs untouched.
        if (headers.isNullOrEmpty()) return
        (listOf(extracted.url) + extracted.streams.map { it.url }).forEach { NetshortClientProvider.urlHeaderStore.headersByUrl[it] = headers }
    }

    fun setCookies(url: String, cookies: LinkedHashMap<String, String>) {
        try {
            val urlObj = url.toHttpUrl()
            val host = urlObj.host
            val parts = host.split(".")
            // Keeps the last two labels, so "a.b.example.com" gives "example.com"; a single-label
            // host is used as it stands.
            val base = if (parts.size >= 2) parts.subList(parts.size - 2, parts.size).joinToString(".") else host
            val domains = mutableSetOf(host, base)
            // Hosts containing that service's name also get its two fixed domains.
            if (host.contains("dailymotion")) {
                domains.add("dailymotion.com")
                domains.add("dmcdn.net")
            }
            for (d in domains) {
                // A cookie whose name or value the builder rejects is skipped, and the rest of the
                // set is still saved.
                val cookieList = mutableListOf<okhttp3.Cookie>()
                for ((k, v) in cookies) {
                    try {
                        // Buat cookie untuk domain tersebut dengan path root
                        val builder = okhttp3.Cookie.Builder()
                            .domain(d)
                            .name(k)
                            .value(v)
                            .path("/")
                        val c = builder.build()
                        cookieList.add(c)
                    } catch (e: Exception) {  }
                }

                // Simpan ke cookieJar
                NetshortClientProvider.cookieJar?.saveFromResponse(urlObj, cookieList)
            }
        } catch (e: Exception) {  }
    }

    @OptIn(ExperimentalCoilApi::class)
    fun clearCaches(context: Context) {
        try {
            // Clears only the image loader's disk and memory caches; the media caches are left
            // alone.
            context.imageLoader.diskCache?.clear()
            context.imageLoader.memoryCache?.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun getHttpClient(): OkHttpClient {
        return NetshortClientProvider.getOrCreateDefaultClient()
    }

    /**
     * Hapus cache untuk sebuah URL jika ada.
     */
    @Synchronized
    fun removeCachedUrl(context: Context, url: String) {
        try {
            // Calling this may create the playback cache; if that cache is disabled, nothing is
            // removed.
            val cache = getPlaybackCache(context) ?: return
            // removeResource akan menghapus semua content yang diasosiasikan dengan key tersebut
            cache.removeResource(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun releaseVideoCache(context: Context) {
        try {
            // Released before its folder is deleted, because SimpleCache keeps that folder locked
            // while open.
            videoCache?.release()
            videoCache = null

            // Clearing the flag and the outer factory lets the next getPlaybackCache and
            // getCacheDataSourceFactory build everything again.
            cacheDisabled = false
            cacheDataSourceFactory = null

            val directory = File(context.cacheDir, "videocache")

            if (directory.exists()) {
                directory.deleteRecursively()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun reset(context: Context) {
        // Drops the playback cache first, then the image caches, then resets the download
        // repository.
        releaseVideoCache(context)
        clearCaches(context)
        DownloadRepository.reset()
    }
}

// Headers kept for single media URLs (setUrlHeaders); buildRequestHeaders adds them after the global ones.
private object UrlHeaderStore {
    /**
     * Concurrent map, because setUrlHeaders writes and buildRequestHeaders reads from different
     * threads without the object's lock.
     */
    val headersByUrl = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()
}

/**
 * Extension property, private to this file, that lets buildRequestHeaders and setUrlHeaders reach
 * the store through NetshortClientProvider.
 */
private val NetshortClientProvider.urlHeaderStore: UrlHeaderStore
    get() = UrlHeaderStore
