package app.download

import com.lordedex.app.data.model.UnifiedDetailResponse

/**
 * Title details loaded in this process, by title id, so reopening a title shows it at once while
 * the fresh detail loads.
 */
object DetailCache {
    private val details = LinkedHashMap<String, UnifiedDetailResponse>()

    @Synchronized
    fun get(id: String): UnifiedDetailResponse? = details[id]

    @Synchronized
    fun put(id: String, detail: UnifiedDetailResponse) {
        details.remove(id)
        details[id] = detail
        // Only the most recent titles are kept.
        while (details.size > 20) details.remove(details.keys.first())
    }
}
