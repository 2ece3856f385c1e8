/*
 * ServerRepository reaches the backend's model, category and video endpoints and turns failures
 * into Failure results or thrown exceptions. Bootstrap calls such as fetchCategories get a raw
 * body from bootstrapGet and check it with isJsonResponse. Non-JSON bodies go to
 * toHtmlErrorResult, parse or transport exceptions go to toErrorInfo, and both produce a Failure
 * wrapping a BootstrapDiagnostic. The throwing calls report API errors through throwApiError when
 * the body code is not 200, and through onFailure when an HttpException sits in the cause chain.
 * Catch blocks call ensureNotCancelled first, so coroutine cancellation propagates instead of
 * being turned into a failure.
 */
package app.download

import android.util.Log
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.BaseResponse
import com.lordedex.app.data.model.CategoryResponseData
import com.lordedex.app.data.model.PremiumAccessErrorData
import com.lordedex.app.data.model.StreamingModelCatalog
import com.lordedex.app.data.model.VideoItem
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.MalformedJsonException
import app.ui.coroutines.ActivityCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.EOFException
import java.lang.reflect.Type
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext

class ServerRepository {

    /**
     * Shared Retrofit service behind every api.* call here.
     */
    val api: ServerApiService = ServerApiClient.instance
    val httpClient = ServerApiClient.authorizedHttpClient
    /**
     * One Gson instance reused for all body parsing in this class.
     */
    val gson = Gson()
    /**
     * Read once on first use; becomes an empty string when the http.agent property is unset, and
     * is stamped into each diagnostic built here.
     */
    private val userAgent by lazy {
        System.getProperty("http.agent").orEmpty()
    }
    // Base URL of the backend, the root that bootstrapGet builds its request URLs on.
    val fallbackLazy = lazy {
        ServerApiClient.BASE_URL.toHttpUrl()
    }

    fun toErrorInfo(
        stage: BootstrapStage,
        e: Exception,
        durationMs: Long
    ): BootstrapDiagnostic {
        // The list holds e first, then each cause in turn, ending at the first null cause.
        val chain = generateSequence<Throwable>(e) { it.cause }.toList()
        val httpError = chain.firstOrNull { it is HttpException } as? HttpException

        // The first matching branch wins, so an HttpException whose cause is a
        // SocketTimeoutException counts as TIMEOUT, not HTTP_ERROR. Network kinds are checked
        // before HTTP, and HTTP before parse errors.
        val kind = when {
            chain.any { it is UnknownHostException } -> BootstrapErrorKind.DNS
            chain.any { it is SocketTimeoutException } -> BootstrapErrorKind.TIMEOUT
            chain.any { it is SSLHandshakeException } -> BootstrapErrorKind.TLS
            chain.any { it is SSLException } -> BootstrapErrorKind.TLS
            chain.any { it is SocketException } -> BootstrapErrorKind.CONNECTION_RESET
            chain.any { it is EOFException } -> BootstrapErrorKind.CONNECTION_RESET
            chain.any { it is ProtocolException } -> BootstrapErrorKind.CONNECTION_RESET
            chain.any { it is HttpException } -> BootstrapErrorKind.HTTP_ERROR
            chain.any { it is MalformedJsonException } -> BootstrapErrorKind.PARSE_ERROR
            chain.any { it is JsonSyntaxException } -> BootstrapErrorKind.PARSE_ERROR
            chain.any { it is JsonParseException } -> BootstrapErrorKind.PARSE_ERROR
            else -> BootstrapErrorKind.UNKNOWN
        }

        // httpCode is null unless an HttpException is in the chain. The message falls back to that
        // exception's status message only when e has no message.
        return BootstrapDiagnostic(
            stage = stage,
            kind = kind,
            userAgent = userAgent,
            durationMs = durationMs,
            httpCode = httpError?.code(),
            message = e.message ?: httpError?.message()
        )
    }

    /**
     * Classifies a body that failed isJsonResponse as HTML_RESPONSE or UNEXPECTED_CONTENT, keeping
     * a text preview and the page title.
     */
    fun toHtmlErrorResult(stage: BootstrapStage, raw: RawBootstrapResponse): Failure {
        val contentType = raw.contentType
        val body = raw.body
        val preview = body.trim()
        // Counts as HTML when the content type says text/html or the trimmed body opens with a
        // doctype, html, head or body tag, all case-insensitive.
        val htmlLike = (contentType?.contains("text/html", ignoreCase = true) == true) ||
            preview.startsWith("<!doctype html", ignoreCase = true) ||
            preview.startsWith("<html", ignoreCase = true) ||
            preview.startsWith("<head", ignoreCase = true) ||
            preview.startsWith("<body", ignoreCase = true)
        val errorKind = if (htmlLike) BootstrapErrorKind.HTML_RESPONSE else BootstrapErrorKind.UNEXPECTED_CONTENT
        val diagnostic = newErrorResult(
            stage = stage,
            kind = errorKind,
            durationMs = raw.durationMs,
            responseCode = raw.httpCode,
            message = bodyPreview(body)
        )
        // Takes the first title element, even across newlines, and strips its tags and entities.
        // For example, "<title> Bad&amp;Gateway </title>" gives "Bad&Gateway", and a blank title
        // becomes null.
        val title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>")
            .matcher(body)
            .takeIf { it.find() }
            ?.group(1)
            ?.let(::stripHtml)
            ?.takeIf { it.isNotBlank() }
        // The diagnostic's message and bodyPreview carry the same 120-character preview.
        return Failure(
            diagnostic.diagnostic.copy(
                htmlTitle = title,
                bodyPreview = bodyPreview(body)
            )
        )
    }

    private fun bodyPreview(body: String): String {
        // Cuts to 120 characters after stripping. A body of only tags or whitespace gives
        // "empty-body".
        return stripHtml(body).take(120).ifBlank { "empty-body" }
    }

    fun isJsonResponse(contentType: String?, body: String): Boolean {
        val trimmed = body.trim()
        // Either signal is enough, so a JSON body sent as text/plain still passes, and so does any
        // body starting with { or [ whatever its type.
        return contentType?.contains("json", ignoreCase = true) == true ||
            trimmed.startsWith("{") ||
            trimmed.startsWith("[")
    }

    // A cancellation, or any error once the calling job is no longer active, is rethrown as cancellation.
    private fun ensureNotCancelled(error: Exception, continuation: Continuation<*>): Unit = when {
        // A context with no Job counts as active, so only a real CancellationException is rethrown
        // there. The original error is kept as the cause of the rethrown exception.
        error !is CancellationException && (continuation.context[Job]?.isActive ?: true) -> Unit
        else -> throw CancellationException("Request cancelled before completion").also { it.initCause(error) }
    }

    /**
     * Wraps the caller's coroutineContext in a no-op Continuation only so the private overload can
     * read its Job.
     */
    suspend fun ensureNotCancelled(error: Exception) = ensureNotCancelled(error, Continuation<Unit>(coroutineContext) {})

    // The helpers above under the names their callers use.
    suspend fun loadModels(stage: BootstrapStage, pathSegments: List<String>, queryParams: Map<String, String>) =
        bootstrapGet(pathSegments, queryParams, stage)

    suspend fun handleRequestException(error: Exception) = ensureNotCancelled(error)

    suspend fun rethrowIfCancelled(error: Exception) = ensureNotCancelled(error)

    fun throwMappedError(providerId: String, error: Exception) = onFailure(providerId, error)

    fun recordFailure(providerId: String, error: Exception) = onFailure(providerId, error)

    fun buildErrorResult(stage: BootstrapStage, kind: BootstrapErrorKind, durationMs: Long, responseCode: Int?, message: String?) =
        newErrorResult(stage, kind, durationMs, responseCode, message)

    fun failure(stage: BootstrapStage, kind: BootstrapErrorKind, durationMs: Long, responseCode: Int?, message: String?) =
        newErrorResult(stage, kind, durationMs, responseCode, message)

    fun mapException(stage: BootstrapStage, e: Exception, durationMs: Long) = toErrorInfo(stage, e, durationMs)

    fun exceptionFailure(stage: BootstrapStage, e: Exception, durationMs: Long) = toErrorInfo(stage, e, durationMs)

    fun nonJsonFailure(stage: BootstrapStage, raw: RawBootstrapResponse) = toHtmlErrorResult(stage, raw)

    companion object {
        // Builds a new ServerRepository on each call just to reach throwApiError.
        fun throwHttpError(response: BaseResponse<*>, providerId: String): Nothing =
            ServerRepository().throwApiError(response, providerId)
    }

    // The calls whose bodies live elsewhere, under the names used in this class.
    private suspend fun ServerApiService.fetchRaw(modelId: String) =
        ActivityCoroutine.fetchCategories(this@ServerRepository, modelId)

    /**
     * Delegates to loadCatalog, which itself switches to Dispatchers.IO.
     */
    private suspend fun ServerApiService.getStreamingModels() = loadCatalog()

    /**
     * The arguments are reordered for searchModels: providerId comes before query, and contentType
     * before excludedIds.
     */
    private suspend fun ServerApiService.executeRequest(
        query: String, providerId: String, page: Int, excludedIds: ArrayList<String>, contentType: String
    ) = searchModels(providerId, query, page, contentType, excludedIds)

    /**
     * Gives a PlaybackException when errorCode is PROVIDER_MAINTENANCE, or when code 403 comes
     * with provider status "maintenance", both case-insensitive; otherwise null. It prefers the
     * response's provider id and message over the argument and the fixed text.
     */
    private fun maintenanceError(response: BaseResponse<*>, providerId: String): PlaybackException? {
        val errorCode = response.errorCode.orEmpty()
        val providerStatus = response.provider?.status.orEmpty()
        return when {
            errorCode.equals("PROVIDER_MAINTENANCE", true) ||
                (response.code == 403 && providerStatus.equals("maintenance", true)) -> {
                PlaybackException(
                    response.provider?.id ?: providerId,
                    messageOf(response) ?: "Provider sedang maintenance. Coba lagi nanti."
                )
            }
            else -> null
        }
    }

    fun stripHtml(html: String): String {
        // Script and style blocks are removed with their contents before the generic tag pass, so
        // their code text does not survive as words.
        val withoutScripts = Pattern.compile("(?is)<script[^>]*>.*?</script>").matcher(html).replaceAll(" ")
        val withoutStyles = Pattern.compile("(?is)<style[^>]*>.*?</style>").matcher(withoutScripts).replaceAll(" ")
        val withoutTags = Pattern.compile("(?is)<[^>]+>").matcher(withoutStyles).replaceAll(" ")
        // Entities are decoded only after tags are gone, so an escaped "&lt;b&gt;" ends as the
        // literal text "<b>" rather than being stripped.
        val decoded = withoutTags
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
        // Collapses whitespace runs, so "<b>A&amp;B</b>\n  x" ends as "A&B x".
        return Pattern.compile("\\s+").matcher(decoded).replaceAll(" ")
            .trim()
    }

    private fun messageOf(response: BaseResponse<*>): String? {
        // A blank message, or one whose read throws, comes back as null.
        return runCatching { response.message }.getOrNull()?.takeIf(String::isNotBlank)
    }

    fun throwApiError(response: BaseResponse<*>, providerId: String): Nothing {
        // Maintenance takes precedence. Otherwise the error carries the response's provider id (or
        // the argument), no HTTP code, the body code with 0 treated as absent, and the message.
        throw maintenanceError(response, providerId) ?: PremiumAccessException(
            response.provider?.id ?: providerId,
            null,
            response.code.takeIf { it != 0 },
            messageOf(response),
            null,
            null
        )
    }

    fun newErrorResult(
        stage: BootstrapStage,
        kind: BootstrapErrorKind,
        durationMs: Long,
        responseCode: Int?,
        message: String?
    ): Failure {
        return Failure(
            BootstrapDiagnostic(stage, kind, userAgent, durationMs, responseCode, message)
        )
    }

    // Categories of a model; every failure ends as an empty list (body in ActivityCoroutine.fetchCategories).
    suspend fun fetchRaw(url: String) = withContext(Dispatchers.IO) {
        api.fetchRaw(url)
    }

    /**
     * Returns only the model list; the search-all flags from loadCatalog are dropped.
     */
    suspend fun loadModels() = withContext<StreamingModelCatalog>(Dispatchers.IO) {
        api.getStreamingModels()
    }.models

    /** The source list of the source settings screen (loadModels). */
    suspend fun loadSources() = loadModels()

    /**
     * The model list with the per-content-type search-all flags of the same response; a code other
     * than 200 throws like the other calls.
     */
    suspend fun loadCatalog(): StreamingModelCatalog = withContext(Dispatchers.IO) {
        val response = api.getModels()
        // An empty provider id is passed, so a thrown exception has a blank provider unless the
        // response names one.
        if (response.code != 200) {
            throwApiError(response, "")
        }
        // Null data becomes an empty list. Only non-null flags enter the map, so if only
        // searchAllMovie is set, the map has just the CONTENT_TYPE_MOVIE_TV entry.
        StreamingModelCatalog(
            response.data.orEmpty(),
            listOfNotNull(
                response.searchAllShortDrama?.let { StreamingModelCatalog.CONTENT_TYPE_SHORT_DRAMA to it },
                response.searchAllMovie?.let { StreamingModelCatalog.CONTENT_TYPE_MOVIE_TV to it }
            ).toMap()
        )
    }

    /** Bootstrap form of the model list (body in ActivityCoroutine.fetchModelsBootstrap). */
    suspend fun getModelsBootstrap(): BootstrapResult = ActivityCoroutine.fetchModelsBootstrap(this)

    /** Bootstrap form of the first video page of a category; Success carries the VideoItem list. */
    suspend fun fetchVideos(modelId: String, categoryId: String): BootstrapResult =
        BootstrapVideosFunction(this, modelId, categoryId).fetch()

    /** One page of videos of a category; failures give an empty list or a mapped exception. */
    suspend fun fetchVideos(modelId: String, categoryId: String, page: Int): List<VideoItem> =
        VideosFetchFunction(this, modelId, categoryId, page)()

    /**
     * Bootstrap form of a model's categories; Success carries the Category list, which may be
     * empty.
     */
    suspend fun fetchCategories(modelId: String): BootstrapResult {
        val stage = BootstrapStage.CATEGORIES
        // Requests api/modelles/categories?model_id=…; a transport Failure is returned unchanged.
        val raw = when (val result = bootstrapGet(listOf("api", "modelles", "categories"), mapOf("model_id" to modelId), stage)) {
            is Failure -> return result
            is Success -> result.value as RawBootstrapResponse
        }
        // Non-JSON bodies, such as proxy HTML pages, are classified before Gson ever sees them.
        if (!isJsonResponse(raw.contentType, raw.body)) {
            return toHtmlErrorResult(stage, raw)
        }
        return try {
            // The anonymous TypeToken subclass keeps the generic arguments, so data parses as
            // CategoryResponseData.
            val type = object : TypeToken<BaseResponse<CategoryResponseData>>() {}.type
            val response = gson.fromJson<BaseResponse<CategoryResponseData>>(raw.body, type)
            // A body code other than 200 is an HTTP_ERROR whose responseCode is that body code,
            // even though the transport succeeded.
            if (response.code != 200) {
                newErrorResult(stage, BootstrapErrorKind.HTTP_ERROR, raw.durationMs, response.code, response.message)
            } else {
                // Missing data or categories yield Success with an empty list, not a failure.
                Success(raw.durationMs, response.data?.categories.orEmpty())
            }
        } catch (e: Exception) {
            // Cancellation is rethrown before any parse error is mapped to a Failure.
            ensureNotCancelled(e)
            Failure(toErrorInfo(stage, e, raw.durationMs))
        }
    }

    /**
     * Returns null for a blank body or an unparseable one, logging the parse error; nothing is
     * thrown.
     */
    fun parseBaseErrorResponse(body: String): BaseResponse<*>? {
        if (body.isBlank()) return null
        return try {
            val type: Type = object : TypeToken<BaseResponse<Any>>() {}.type
            gson.fromJson<BaseResponse<*>?>(body, type)
        } catch (error: Exception) {
            Log.w("ServerRepository", "Unable to parse API error body as BaseResponse", error)
            null
        }
    }

    /**
     * Returns the first non-blank string among the message, error and detail keys. For example,
     * {"error":"","detail":"x"} gives "x".
     */
    fun extractErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            // A body that is not a JSON object, such as an array, throws here and is logged as
            // null.
            val root = gson.fromJson(body, JsonObject::class.java)
            listOf("message", "error", "detail").firstNotNullOfOrNull { key ->
                root.get(key)?.let { runCatching { it.asString }.getOrNull() }?.takeIf { it.isNotBlank() }
            }
        } catch (error: Exception) {
            Log.w("ServerRepository", "Unable to parse API error message", error)
            null
        }
    }

    suspend fun executeRequest(
        url: String,
        providerId: String,
        page: Int,
        items: ArrayList<String>,
        origin: String
    ) = withContext(Dispatchers.IO) {
        api.executeRequest(url, providerId, page, items, origin)
    }

    // Turns an HTTP error found in the cause chain into a PremiumAccessException; other errors return normally.
    fun onFailure(providerId: String, error: Exception) {
        // Exceptions already mapped by this class pass through untouched.
        if (error is PlaybackException) {
            throw error
        }
        if (error is PremiumAccessException) {
            throw error
        }
        // The error itself is checked first, then its causes. With no HttpException anywhere, the
        // method returns normally and the caller decides what to do.
        val httpError = (error as? HttpException)
            ?: generateSequence<Throwable>(error) { it.cause }.firstOrNull { it is HttpException } as? HttpException
            ?: return
        // The error body is read once into a string, and all later parsing uses that string. A
        // failed read counts as an empty body.
        val errorBody = runCatching { httpError.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        val parsed = parseBaseErrorResponse(errorBody)
        // A maintenance error in the body wins over the premium-access mapping.
        parsed?.let { response ->
            maintenanceError(response, providerId)?.let { throw it }
        }
        // The provider id comes from the typed parse, then from the raw provider.id, then from the
        // argument. If provider is not an object, the cast throws and the next fallback is used.
        val resolvedProviderId = parsed?.provider?.id ?: (if (errorBody.isNotBlank()) {
            try {
                val provider = gson.fromJson(errorBody, JsonObject::class.java).get("provider") as JsonObject?
                provider?.get("id")
                    ?.asString
                    ?.takeIf { it.isNotBlank() }
            } catch (parseError: Exception) {
                null
            }
        } else {
            null
        }) ?: providerId

        // The same body is parsed again with PremiumAccessErrorData as its data type, to attach
        // the premium details.
        val premiumAccess: PremiumAccessErrorData? = if (errorBody.isNotBlank()) {
            try {
                val type: Type = object : TypeToken<BaseResponse<PremiumAccessErrorData>>() {}.type
                gson.fromJson<BaseResponse<PremiumAccessErrorData>?>(errorBody, type)?.data
            } catch (parseError: Exception) {
                Log.w("ServerRepository", "Unable to parse premium access error body", parseError)
                null
            }
        } else {
            null
        }

        // Unlike throwApiError, this fills the HTTP status slot. The message falls back from the
        // typed body message, to the message, error or detail key, to the HTTP status message. The
        // original error is kept as the cause.
        throw PremiumAccessException(
            resolvedProviderId,
            httpError.code(),
            parsed?.code?.takeIf { it != 0 },
            parsed?.let(::messageOf) ?: extractErrorMessage(errorBody) ?: httpError.message(),
            premiumAccess,
            error
        )
    }
}
