/*
 * Describes one source choice; the model and both flags default to null or false.
 */
package app.search.listeners

import com.lordedex.app.data.model.StreamingModel

data class SearchSourceOption(
    val id: String,
    val label: String,
    val model: StreamingModel? = null,
    val isAll: Boolean = false,
    val isShowAll: Boolean = false
)
