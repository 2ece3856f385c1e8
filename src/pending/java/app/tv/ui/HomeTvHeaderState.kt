package app.tv.ui

import com.lordedex.app.data.model.Video

/**
 * Plain value holder. Data-class equality compares every field, including list contents.
 */
data class HomeTvHeaderState(
    val banners: List<Video>,
    val contentTypes: List<String>,
    val selectedContentType: String?,
    val sources: List<String>,
    val sourceRowItems: List<HomeTvChipItem>,
    val sourceRailCount: String?,
    val sourceRailSelected: Boolean,
    val streamingPremiumUnlocked: Boolean,
    val selectedSource: String?,
    val sourceNoticeMessage: String?,
    val categories: List<Category>,
    val selectedCategory: String?
)
