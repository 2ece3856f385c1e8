package sorting

import com.lordedex.app.data.repository.DownloadItem

/**
 * Download list orders, picked by kind. Kinds 12 and 14 order series groups (bookId paired with
 * its items) newest first; every other kind orders the episodes of one series by chapter, then by
 * the time they were queued.
 */
class ComparatorFactory(private val kind: Int) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        12, 14 -> {
            val newestA = (a as Pair<String, List<DownloadItem>>).second.maxOfOrNull { it.timestamp } ?: 0L
            val newestB = (b as Pair<String, List<DownloadItem>>).second.maxOfOrNull { it.timestamp } ?: 0L
            newestB.compareTo(newestA)
        }
        else -> compareValuesBy(a as DownloadItem, b as DownloadItem, { it.chapterNum }, { it.timestamp })
    }
}
