/*
 * Loads one page of videos for a model and category directly through the repository's API. A
 * non-200 code is handed to throwApiError. A successful response is resolved through
 * resolveItemsWithCoverOrientation, and null data gives an empty list.
 */
package app.download

import android.util.Log
import com.lordedex.app.data.model.VideoItem
import com.lordedex.app.data.model.VideoListResponseData
import com.lordedex.app.data.model.resolveItemsWithCoverOrientation

class VideosFetchFunction(
    private val repository: ServerRepository,
    private val modelId: String,
    private val categoryId: String,
    private val page: Int
) {
    suspend operator fun invoke(): List<VideoItem> {
        try {
            val baseResponse = repository.api.getVideos(modelId, categoryId, page)
            if (baseResponse.code != 200) {
                repository.throwApiError(baseResponse, modelId)
            }
            val data = baseResponse.data as VideoListResponseData?
            return data?.resolveItemsWithCoverOrientation() ?: emptyList()
        } catch (exception: Exception) {
            repository.handleRequestException(exception)
            repository.throwMappedError(modelId, exception)
            repository.run {
                Log.e(
                    "ServerRepository",
                    "getVideos failed for modelId=$modelId categoryId=$categoryId page=$page",
                    exception
                )
            }
            exception.printStackTrace()
            return emptyList()
        }
    }
}
