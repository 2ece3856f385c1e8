/*
 * Fetches the first page of videos for one model and category during the bootstrap VIDEOS stage
 * and turns the outcome into a BootstrapResult. The request runs on the IO dispatcher through the
 * repository. A Failure from it is returned unchanged. A Success payload is checked for JSON,
 * parsed with Gson, then required to carry code 200 and at least one item. Each error path builds
 * its result through repository helpers tagged with the VIDEOS stage and the payload's measured
 * duration.
 */
package app.download

import com.lordedex.app.data.model.BaseResponse
import com.lordedex.app.data.model.VideoItem
import com.lordedex.app.data.model.VideoListResponseData
import com.lordedex.app.data.model.resolveItemsWithCoverOrientation
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BootstrapVideosFunction(
    private val repository: ServerRepository,
    private val modelId: String,
    private val categoryId: String
) {
    suspend fun fetch(): BootstrapResult {
        // The path segments and query map go to loadModels, and page is fixed at "1", so only the
        // first page is requested here.
        val raw = withContext(Dispatchers.IO) {
            repository.loadModels(
                BootstrapStage.VIDEOS,
                listOf("api", "modelles", "videos"),
                mapOf(
                    "model_id" to modelId,
                    "category_id" to categoryId,
                    "page" to "1"
                )
            )
        }
        return when (raw) {
            is Failure -> raw
            is Success -> {
                val payload = raw.value as RawBootstrapResponse
                // A body that is not JSON, such as an HTML error page, returns before Gson parsing
                // is attempted.
                if (!repository.isJsonResponse(payload.contentType, payload.body)) {
                    return repository.toHtmlErrorResult(BootstrapStage.VIDEOS, payload)
                }
                try {
                    // The anonymous TypeToken subclass keeps the generic arguments, so Gson can
                    // build the nested VideoListResponseData.
                    val type = object : TypeToken<BaseResponse<VideoListResponseData>>() {}.type
                    val baseResponse = repository.gson.fromJson<BaseResponse<VideoListResponseData>>(
                        payload.body,
                        type
                    )
                    if (baseResponse.code != 200) {
                        return repository.buildErrorResult(
                            BootstrapStage.VIDEOS,
                            BootstrapErrorKind.HTTP_ERROR,
                            payload.durationMs,
                            baseResponse.code,
                            baseResponse.message
                        )
                    }
                    // Null data and an empty resolved list both end as EMPTY_DATA below, still
                    // carrying the server's code and message.
                    val items = baseResponse.data?.resolveItemsWithCoverOrientation().orEmpty()
                    if (items.isEmpty()) {
                        return repository.buildErrorResult(
                            BootstrapStage.VIDEOS,
                            BootstrapErrorKind.EMPTY_DATA,
                            payload.durationMs,
                            baseResponse.code,
                            baseResponse.message
                        )
                    }
                    Success(payload.durationMs, items)
                } catch (exception: Exception) {
                    repository.handleRequestException(exception)
                    Failure(
                        repository.mapException(
                            BootstrapStage.VIDEOS,
                            exception,
                            payload.durationMs
                        )
                    )
                }
            }
        }
    }
}
