package app.player2

import app.player.ui.HEIGHTS

/**
 * Quality label (a video height such as 1080) of a video track's size.
 */
object VideoQuality {
    /**
     * The shorter side decides, so portrait video reads the same as landscape, and wide formats
     * count by their width (1920x800 is 1080). The result snaps down to a common height within
     * 10%; an unknown size gives 0.
     */
    @JvmStatic
    fun fromSize(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return 0
        val shortSide = minOf(width, height)
        val longSide = maxOf(width, height)
        val effective = maxOf(shortSide, longSide * 9 / 16)
        return HEIGHTS.firstOrNull { effective >= it * 0.9 } ?: effective
    }
}
