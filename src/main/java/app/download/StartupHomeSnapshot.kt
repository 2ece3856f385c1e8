/*
 * Holds the home screen state gathered at startup: streaming models with the selected one,
 * categories, videos, banner videos and the current page, which starts at 1.
 */
package app.download

import com.lordedex.app.data.model.Category
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.Video

data class StartupHomeSnapshot(
    val models: List<StreamingModel>,
    val selectedModel: StreamingModel? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val videos: List<Video> = emptyList(),
    val bannerVideos: List<Video> = emptyList(),
    val currentPage: Int = 1,
)
