package app.download

import com.lordedex.app.data.model.VideoItem
import kotlinx.coroutines.CoroutineScope

/** One page of a category's videos as a block for withContext (ServerRepository.fetchVideos). */
fun PageLoadTask(
    repository: ServerRepository,
    modelId: String,
    categoryId: String,
    page: Int,
    continuation: Any?
): suspend CoroutineScope.() -> List<VideoItem> = {
    repository.fetchVideos(modelId, categoryId, page)
}
