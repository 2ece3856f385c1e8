/*
 * Maps a list item to the owner's provider result by mode. Mode 0 passes a content-type item's
 * value, and mode 2 or any other mode passes a chip label. Mode 1 resolves the chip to a source by
 * name and yields false when no source has that name.
 */
package app.tv.ui

class FilterPredicate(
    val owner: HomeHeaderAdapter,
    val mode: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (mode) {
            0 -> owner.contentTypeProvider((value as HomeTvContentTypeItem).value)
            1 -> {
                val item = value as HomeTvChipItem
                val model = owner.state.sources.firstOrNull { it.name == item.label }
                if (model != null) owner.categoryProvider(model) else false
            }

            else -> owner.sourceProvider((value as HomeTvChipItem).label)
        }
    }
}
