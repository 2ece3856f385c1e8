/*
 * Holds a result Bitmap with its string extras. equals and hashCode combine the bitmap's own
 * equals and hashCode with those of the extras map.
 */
package app.loader

import android.graphics.Bitmap

/**
 * Value cache: Bitmap hasil + extras.
 */
data class CacheValue(
    val bitmap: Bitmap,
    val extras: Map<String, String>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CacheValue) return false
        return bitmap == other.bitmap && extras == other.extras
    }

    override fun hashCode(): Int = 31 * bitmap.hashCode() + extras.hashCode()

    override fun toString(): String = "Value(bitmap=$bitmap, extras=$extras)"
}
