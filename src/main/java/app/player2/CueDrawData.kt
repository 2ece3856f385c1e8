/*
 * Positions one bitmap with a frame color, and computes its right edge, bottom edge and vertical
 * center from x, y, width and height at construction.
 */
package app.player2

import android.graphics.Bitmap

data class CueDrawData(
        val bitmap: Bitmap,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val frameColor: Int,
) {
    val right = x + width
    val bottom = y + height
    val centerY = y + height / 2f
}
