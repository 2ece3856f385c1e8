/*
 * Immutable snapshot of the home TV header. As a data class, two snapshots are equal only when
 * every list, selection, count, flag and notice field matches.
 */
package app.tv.ui

import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.Video

data class HomeTvHeaderState(
    val banners: List<Video>,
    val contentTypes: List<HomeTvContentTypeItem>,
    val selectedContentType: String?,
    val sources: List<StreamingModel>,
    val sourceRowItems: List<HomeTvChipItem>,
    val sourceRailCount: String?,
    val sourceRailSelected: Boolean,
    val streamingPremiumUnlocked: Boolean,
    val selectedSource: String?,
    val sourceNoticeMessage: String?,
    val categories: List<String>,
    val selectedCategory: String?
)
