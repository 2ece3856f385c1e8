package app.backnav

import android.window.BackEvent

/**
 * Every field is read once at construction, so later reads never touch the wrapped BackEvent.
 */
class BackEventCompat(backEvent: BackEvent) {

    val touchX: Float

    val touchY: Float

    val progress: Float

    val swipeEdge: Int

    init {
        touchX = BackEventReader.touchX(backEvent)
        touchY = BackEventReader.touchY(backEvent)
        progress = BackEventReader.progress(backEvent)
        swipeEdge = BackEventReader.swipeEdge(backEvent)
    }

    override fun toString(): String =
        "BackEventCompat{touchX=$touchX, touchY=$touchY, progress=$progress, swipeEdge=$swipeEdge}"
}
