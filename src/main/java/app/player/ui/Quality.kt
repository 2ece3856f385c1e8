/*
 * Turns free-form quality labels into a pixel height, and then into a display label.
 * formatQualityLabel depends on parseHeight, so changing the order of the parse checks also
 * changes what the player shows.
 */
package app.player.ui

import java.util.Locale

/** Common video heights, checked from highest to lowest. */
val HEIGHTS = listOf(2160, 1440, 1080, 720, 540, 480, 360, 240)

/** Reads a video height (e.g. 1080) from a quality label such as "FHD", "720p" or "4K". */
fun parseHeight(value: String): Int? {
    val upper = value.uppercase(Locale.ROOT)
    if (upper.contains(Regex("(?<!\\w)4K(?!\\w)")) || upper.contains(Regex("(?<!\\w)UHD(?!\\w)"))) {
        return 2160
    }
    if (upper.contains(Regex("(?<!\\w)(?:2K|QHD)(?!\\w)"))) return 1440
    if (upper.contains(Regex("(?<!\\w)(?:FHD|FULL\\s*HD)(?!\\w)"))) return 1080
    // Numeric heights are tried before the bare HD and SD words, so "HD 1080" gives 1080, not 720.
    // The digit lookarounds stop "10800" from matching 1080.
    for (h in HEIGHTS) {
        if (upper.contains(Regex("(?<!\\d)$h(?:\\s*P)?(?!\\d)"))) {
            return h
        }
    }
    // Heights not in the list still parse when followed by P, so "900p" gives 900. A bare "900" is
    // caught by the exact-digit check below.
    Regex("(?<!\\d)(\\d{3,4})P(?!\\d)").find(upper)?.groupValues?.get(1)?.toIntOrNull()?.let {
        return it
    }
    if (upper.matches(Regex("\\d{3,4}"))) {
        return upper.toIntOrNull()
    }
    if (upper.contains(Regex("(?<!\\w)HD(?!\\w)"))) return 720
    if (upper.contains(Regex("(?<!\\w)SD(?!\\w)"))) return 480
    return null
}

fun formatQualityLabel(quality: String?): String {
    val trimmed = quality?.trim().orEmpty()
    if (trimmed.isEmpty()) return "AUTO"
    // This check runs before the when, so "auto 720p" becomes "AUTO 720P" and plain "auto" becomes
    // "AUTO".
    if (trimmed.startsWith("auto", ignoreCase = true)) {
        val height = parseHeight(trimmed)
        return if (height != null) "AUTO ${height}P" else "AUTO"
    }
    val upper = trimmed.uppercase(Locale.ROOT)
    return when (upper) {
        "OFFLINE" -> "OFFLINE"
        "AUTO", "DEFAULT" -> "AUTO"
        else -> {
            val height = parseHeight(trimmed)
            if (height == null) {
                trimmed.uppercase(Locale.ROOT)
            } else {
                // For example, "1080p" becomes "1080 FHD", "4K" becomes "2160 UHD" and "720"
                // becomes "720P". A label that cannot be parsed, such as "Best", comes back
                // uppercased.
                when {
                    height >= 2160 -> "$height UHD"
                    height >= 1440 -> "$height QHD"
                    height >= 1080 -> "$height FHD"
                    else -> "${height}P"
                }
            }
        }
    }
}
