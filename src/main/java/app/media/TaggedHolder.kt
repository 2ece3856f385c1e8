/*
 * Wraps one payload and implements several unrelated callback roles, each casting the payload to
 * the type it needs. A DrmConfig serves DRM key requests. A Converter serves response conversion.
 * An SntpClient InitializationCallback serves the Loader callbacks. A Type serves EnumSet
 * construction, and a List serves iteration. Key and provision requests both end in
 * executeLicenseRequest, which turns every failure into a MediaDrmCallbackException. A role whose
 * payload type doesn't match fails with ClassCastException.
 */
package app.media

import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import androidx.media3.exoplayer.drm.ExoMediaDrm.ProvisionRequest
import androidx.media3.exoplayer.drm.MediaDrmCallback as DrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException as DrmCallbackException
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.Loader as LoadActions
import androidx.media3.exoplayer.upstream.Loader.Loadable
import androidx.media3.exoplayer.upstream.Loader.LoadErrorAction
import androidx.media3.exoplayer.util.SntpClient
import androidx.media3.exoplayer.util.SntpClient.InitializationCallback as InitCallback
import app.player2.DrmRequests
import app.player2.PlayerDrmConfig as DrmConfig
import com.google.gson.JsonIOException as JsonFailure
import com.google.gson.internal.ObjectConstructor
import com.lordedex.app.data.model.UnifiedEpisode
import java.io.IOException
import java.lang.annotation.RetentionPolicy
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumSet
import java.util.Optional
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Builder as AddressParser
import app.network.NetshortClientProvider as ClientPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * These aliases name the generic interfaces the class header implements.
 */
private typealias InstanceFactory = ObjectConstructor<Any>
private typealias LoadCallback = Loader.Callback<Loadable>
private typealias IteratorSource = Sequence<Any?>
private typealias BodyConverter = Converter<ResponseBody, Optional<Any>>

// The names the first commit calls okhttp's URL builder and request body by.
private fun AddressParser.parse(base: HttpUrl?, input: String) {
    // An unparsable input throws IllegalArgumentException, as the library parser does.
    val url = input.toHttpUrl()
    scheme(url.scheme).encodedUsername(url.encodedUsername).encodedPassword(url.encodedPassword).host(url.host)
        .port(url.port).encodedPath(url.encodedPath).encodedQuery(url.encodedQuery).encodedFragment(url.encodedFragment)
}
/**
 * Wraps the first count bytes of content, starting at offset 0, as a request body; with count 0
 * the body is empty.
 */
private fun BytesBody(type: okhttp3.MediaType?, count: Int, content: ByteArray) = content.toRequestBody(type, 0, count)

/**
 * Reads SntpClient's initialized flag while holding a shared lock.
 */
private object InitState {
    val lock = Any()
    val initialized: Boolean get() = SntpClient.isInitialized()
}

/**
 * The range must fit in the array; for example, length 0, offset 0 and count 0 passes because 0 +
 * 0 <= 0.
 */
private object Bounds {
    fun checkOffsetAndCount(arrayLength: Long, offset: Long, count: Long) =
        require(offset >= 0 && count >= 0 && offset + count <= arrayLength) { "offset=$offset count=$count length=$arrayLength" }
}

/** Holds a [payload] for many small callback roles; [tag] picks the variant where they differ. */
class TaggedHolder(@JvmField val tag: Int, @JvmField var payload: Any?) :
    DrmCallback,
    InstanceFactory,
    LoadCallback,
    IteratorSource,
    BodyConverter {

    /**
     * Sets the parsed URL on the caller's builder, runs the call synchronously on the per-host
     * client and returns the whole body. Every error leaves as a MediaDrmCallbackException.
     */
    @Throws(DrmCallbackException::class)
    fun executeLicenseRequest(url: String, request: Request.Builder): ByteArray {
        // Stays null when parsing throws, which the check below turns into an invalid-URL error.
        var address: HttpUrl? = null
        try {
            val parser = AddressParser()
            parser.parse(null, url)
            address = parser.build()
        } catch (e: IllegalArgumentException) {
            // An unparsable URL is reported below.
        }
        if (address == null) {
            throw createDrmError(this, url, IOException("Invalid DRM URL"))
        }
        request.url(address)
        val built: Request = request.build()
        try {
            val response = ClientPool.clientFor(address.host).newCall(built).execute()
            response.use {
                val body: ResponseBody? = response.body
                // A missing body counts as zero bytes, so a failure then reports size 0.
                val bytes = if (body != null) body.bytes() else ByteArray(0)
                if (!response.isSuccessful) {
                    val message = response.message
                    // A blank status message falls back to the fixed text, so a 500 with no
                    // message reads "HTTP 500: DRM request failed".
                    val error = IOException(
                        "HTTP " + response.code + ": " + (if (message.isBlank()) "DRM request failed" else message)
                    )
                    // Built from the request that produced the response, which under OkHttp
                    // redirects can differ from url.
                    val uri = Uri.parse(response.request.url.toString())
                    throw DrmRequests.failure(url, error, uri, response.headers.toMultimap(), bytes.size.toLong())
                }
                return bytes
            }
        } catch (e: DrmCallbackException) {
            throw e
        } catch (e: Exception) {
            throw createDrmError(this, url, e)
        }
    }

    /**
     * Casts value to UnifiedEpisode and returns its number; any other value throws
     * ClassCastException.
     */
    fun score(value: Any?): Any? = (value as UnifiedEpisode).number

    /**
     * Delegates to the payload converter; a null result becomes Optional.empty().
     */
    override fun convert(value: ResponseBody): Optional<Any> {
        val body = value
        @Suppress("UNCHECKED_CAST")
        return Optional.ofNullable((payload as Converter<ResponseBody, Any>).convert(body))
    }

    /**
     * Base64-encodes the key challenge with NO_WRAP so no line breaks enter the request, builds
     * the request from the config and returns the license that DrmRequests.extractLicense pulls
     * from the response bytes.
     */
    override fun executeKeyRequest(uuid: UUID, request: KeyRequest): ByteArray {
        val config = payload as DrmConfig
        val scheme = config.scheme
        val licenseUrl = config.licenseUri
        val challenge = request.data
        val encoded = Base64.encodeToString(challenge, Base64.NO_WRAP)
        val httpRequest = DrmRequests.keyRequest(scheme, config.challengeParam, encoded, config.licenseRequestHeaders, config.licenseParams)
        val builder = StringBuilder("Executing DRM key request type=")
        val type = request.requestType
        var host = "unknown"
        // Maps the request type to a log label; for example, type 1 logs "renewal" and an unlisted
        // 7 logs "7".
        val message = builder.append(
            when (type) {
                Int.MIN_VALUE -> "unknown"
                0 -> "initial"
                1 -> "renewal"
                2 -> "release"
                3 -> "none"
                4 -> "update"
                else -> type.toString()
            }
        ).append(", challengeSize=").append(challenge.size).append(", host=")
        // The license URL is parsed only to log its host; when parsing fails the host stays
        // "unknown".
        var address: HttpUrl? = null
        try {
            val parser = AddressParser()
            parser.parse(null, licenseUrl)
            address = parser.build()
        } catch (e: IllegalArgumentException) {
            // The host is logged as unknown.
        }
        if (address != null) {
            val addressHost = address.host
            if (addressHost != null) {
                host = addressHost
            }
        }
        Log.d("PlayerDRM", message.append(host).toString())
        try {
            // Errors from the license request or from license extraction leave as
            // DrmCallbackException, with the license URL attached to wrapped ones.
            return DrmRequests.extractLicense(executeLicenseRequest(licenseUrl, httpRequest))
        } catch (e: DrmCallbackException) {
            throw e
        } catch (e: Exception) {
            throw createDrmError(this, licenseUrl, e)
        }
    }

    /**
     * Cancellation needs no action here.
     */
    override fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {}

    /**
     * With no callback it returns at once. Otherwise it reports success only if SntpClient says it
     * is initialized; if not, the callback gets an IOException wrapping a
     * ConcurrentModificationException.
     */
    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val callback = payload as InitCallback? ?: return
        val initialized = synchronized(InitState.lock) {
            InitState.initialized
        }
        if (!initialized) {
            callback.onInitializationFailed(IOException(ConcurrentModificationException()))
            return
        }
        callback.onInitialized()
    }

    /**
     * Forwards the load error to the callback, if one is set. Returning DONT_RETRY stops the
     * Loader whatever errorCount is.
     */
    override fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): LoadErrorAction {
        val callback = payload as InitCallback?
        if (callback != null) {
            callback.onInitializationFailed(error)
        }
        return LoadActions.DONT_RETRY
    }

    override fun onLoadStarted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, retryCount: Int) {}

    @Throws(DrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, request: ProvisionRequest): ByteArray {
        val defaultUrl = request.defaultUrl
        val data = request.data
        // The provision data, decoded as UTF-8, goes into the URL. For example, defaultUrl "P"
        // with data "xyz" yields "P&signedRequest=xyz".
        val url = defaultUrl + "&signedRequest=" + String(data, Charsets.UTF_8)
        val host = Uri.parse(url).host
        Log.d("PlayerDRM", "Executing DRM provision request host=" + (host ?: "unknown"))
        val httpRequest = Request.Builder()
        val body = ByteArray(0)
        val offset = 0L
        // Checks offset 0 and count 0 against length 0, which passes.
        Bounds.checkOffsetAndCount(offset, offset, offset)
        // POSTs an empty body, since the provision data is already in the URL.
        httpRequest.method("POST", BytesBody(null, 0, body))
        return executeLicenseRequest(url, httpRequest)
    }

    /**
     * The payload must be a parameterized type whose first argument is a Class. For example,
     * EnumSet<RetentionPolicy> gives an empty EnumSet of RetentionPolicy. A raw EnumSet or a
     * wildcard argument throws JsonIOException.
     */
    override fun construct(): Any {
        val type = payload as Type
        if (type !is ParameterizedType) {
            throw JsonFailure("Invalid EnumSet type: " + type.toString())
        }
        val argument = type.actualTypeArguments[0]
        if (argument !is Class<*>) {
            throw JsonFailure("Invalid EnumSet type: " + type.toString())
        }
        // The element type is erased at runtime; any enum type satisfies the compiler here.
        @Suppress("UNCHECKED_CAST")
        return EnumSet.noneOf(argument as Class<RetentionPolicy>)
    }

    /**
     * Each call returns a fresh iterator over the payload list, so the sequence can be iterated
     * more than once.
     */
    override fun iterator(): Iterator<*> = (payload as List<*>).iterator()

    /**
     * A DrmConfig payload gets tag 3.
     */
    constructor(config: DrmConfig) : this(3, config)

    companion object {
        // Used when there is no response, so the failure carries no headers and a body size of 0.
        @JvmStatic
        fun createDrmError(holder: TaggedHolder, url: String, cause: Exception): DrmCallbackException {
            val uri = Uri.parse(url)
            return DrmRequests.failure(url, cause, uri, emptyMap(), 0L)
        }
    }
}
