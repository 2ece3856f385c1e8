package app.tv.ui

import com.lordedex.app.data.repository.DownloadItem

/**
 * The kind picks one of several list events. p1 is cast differently per kind, so a mismatched
 * argument throws ClassCastException.
 */
class DownloadActionCallback(val screen: DownloadFragment, val kind: Int) : (Any?) -> Any? {

    override operator fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val position = p1 as Int
                screen.updateDeleteButton(position)
                return Unit
            }
            // Opening a series also leaves edit mode before re-rendering.
            1 -> {
                val seriesTitle = p1 as String
                screen.selectedBookId = seriesTitle
                screen.editMode = false
                screen.renderDownloads()
                return Unit
            }
            2 -> {
                val bookId = p1 as String
                val builder = g.h(screen.requireContext()).setTitle("Hapus Series")
                builder.a.f = "Apakah Anda yakin ingin menghapus SEMUA episode dalam series ini?"
                builder.b("Hapus Semua", ActionClickListener(1, bookId))
                builder.a()
                builder.c()
                return Unit
            }
            3 -> {
                val position = p1 as Int
                screen.updateDeleteButton(position)
                return Unit
            }
            else -> {
                val item = p1 as DownloadItem
                val builder = g.h(screen.requireContext()).setTitle("Hapus Unduhan")
                builder.a.f = "Apakah Anda yakin ingin menghapus episode ini?"
                builder.b("Hapus", ActionClickListener(0, item))
                builder.a()
                builder.c()
                return Unit
            }
        }
    }
}
