package app.download

import android.util.Log

import com.lordedex.app.data.model.SearchRequest
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.isMaintenance

import app.tv.ui.StreamingViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private suspend fun ServerRepository.searchModels(
    modelId: String,
    query: String,
    page: Int,
    settings: String,
    excludedModels: List<StreamingModel>?,
): List<StreamingModel> {
    return try {
        val response = api.search(
            SearchRequest(
                key = query,
                page = page,
                model = modelId,
                settings = settings,
                excluded_models = excludedModels,
            ),
        )
        if (response.code != 200 || response.data == null) {
            throwApiError(response, modelId)
        }
        // A successful response with null items counts as no results, not as an error.
        response.data.items ?: emptyList()
    } catch (e: Exception) {
        throwIfCancellation(e)
        throwMappedError(modelId, e)
        Log.e(
            "ServerRepository",
            "search failed for query=$query modelId=$modelId page=$page excludedModels=${excludedModels?.joinToString()}",
            e,
        )
        e.printStackTrace()
        // This is reached only when neither helper above throws. The search then yields no
        // results.
        emptyList()
    }
}

private suspend fun StreamingViewModel.loadStreams(
    modelId: String,
    categoryId: String,
    query: String,
    searchOption: String,
    page: Int,
    scope: CoroutineScope,
) {
    try {
        // An empty fetch falls back to cachedModels. If that is null too, the empty list is kept
        // and no model will match.
        val models = repository.loadModels().ifEmpty { cachedModels ?: it }
        setModels(models)
        if (!scope.isActive) return

        // Match by id or by name, ignoring case
        val model = models.firstOrNull {
            // A model matches when its id equals modelId or its name equals categoryId.
            it.id.equals(modelId, ignoreCase = true) || it.name.equals(categoryId, ignoreCase = true)
        }
        if (model == null) {
            finishLoading(page)
            return
        }

        // The model stays selected, but old streams are cleared so none are shown during
        // maintenance.
        if (model.isMaintenance) {
            selectedModelId = model.id
            selectedModelName = model.name
            clearStreams()
            finishLoading(page)
            messageLive.postValue("${model.name} sedang maintenance. Coba lagi nanti.")
            return
        }

        if (query.isNotEmpty()) {
            selectedModelId = model.id
            selectedModelName = model.name
            selectedCategoryId = ""
            selectedCategoryName = ""
            loadStreams(query, searchOption)
            return
        }

        selectedModelId = ""
        selectedModelName = ""
        selectModel(model)
    } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled load neither finishes loading nor posts the
        // failure message.
        if (e is CancellationException) throw e
        e.printStackTrace()
        finishLoading(page)
        messageLive.postValue("Gagal memuat provider.")
    }
}
