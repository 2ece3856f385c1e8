/*
 * Runs a server search and reports any failure except cancellation, returning an empty list
 * instead.
 */
package app.download

import android.util.Log

import com.lordedex.app.data.model.SearchRequest
import com.lordedex.app.data.model.VideoItem

import java.util.concurrent.CancellationException

suspend fun ServerRepository.searchModels(
    modelId: String?,
    query: String,
    page: Int,
    settings: String?,
    excludedModels: List<String>?,
): List<VideoItem> {
    return try {
        val response = api.search(
            SearchRequest(
                query = query,
                page = page,
                modelId = modelId,
                contentType = settings,
                excludedModels = excludedModels,
            ),
        )
        // throwApiError cannot return here, since data is read as non-null below; its exception
        // reaches the catch.
        if (response.code != 200 || response.data == null) {
            throwApiError(response, modelId.orEmpty())
        }
        // Null items mean no results.
        response.data.items ?: emptyList()
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates rather than becoming an empty result.
        if (e is CancellationException) throw e
        // A null modelId reaches onFailure as an empty string.
        onFailure(modelId.orEmpty(), e)
        Log.e(
            "ServerRepository",
            "search failed for query=$query modelId=$modelId page=$page excludedModels=${excludedModels?.joinToString()}",
            e,
        )
        e.printStackTrace()
        emptyList()
    }
}
