/*
 * Copies the touch position, progress and swipe edge out of a platform BackEvent once, at
 * construction, into read-only properties that toString prints.
 */
package app.backnav

import android.window.BackEvent

class BackEventCompat(backEvent: BackEvent) {

    val touchX: Float

    val touchY: Float

    val progress: Float

    val swipeEdge: Int

    init {
        touchX = backEvent.touchX
        touchY = backEvent.touchY
        progress = backEvent.progress
        swipeEdge = backEvent.swipeEdge
    }

    override fun toString(): String =
        "BackEventCompat{touchX=$touchX, touchY=$touchY, progress=$progress, swipeEdge=$swipeEdge}"
}
