/*
 * Extension helpers that read server model objects. They classify a streaming model as under
 * maintenance or active, guess whether a unified source is live, fill in cover orientation for
 * list items, and map a VideoItem to the app's Video. The property and the two top-level functions
 * all defer to the one status check, so changing that check changes them all.
 */
package com.lordedex.app.data.model

/**
 * Matched case-insensitively, so "MAINTENANCE" counts; any other status is treated as active.
 */
fun StreamingModel.isMaintenance(): Boolean = status.equals("maintenance", ignoreCase = true)

fun StreamingModel.isActive(): Boolean = !isMaintenance()

val StreamingModel.isMaintenance: Boolean
    /**
     * The getter's default JVM name would clash with the extension function above, hence the
     * renamed getter.
     */
    @JvmName("isMaintenanceProperty") get() = isMaintenance()

/**
 * Without these names, both top-level functions would compile to the same JVM signatures as the
 * extension functions.
 */
@JvmName("isMaintenanceOf")
fun isMaintenance(model: StreamingModel): Boolean = model.isMaintenance()

@JvmName("isActiveOf")
fun isActive(model: StreamingModel): Boolean = model.isActive()

fun UnifiedVideoSourceResponse.looksLikeLiveContent(): Boolean {
    // A substring match, so a value such as "hls_live" marks the source as live.
    val profileValues = listOf(sourceProfile, upstream, playbackProfile, requestProfile)
    if (profileValues.any { it.orEmpty().contains("live", ignoreCase = true) }) {
        return true
    }
    // Fall back to inspecting the stream URLs for live-channel markers.
    return streams.any { stream ->
        listOf(stream.url, stream.masterUrl).any { candidate ->
            candidate.orEmpty().let { value ->
                value.contains("/live/", ignoreCase = true) ||
                    value.contains("/live/m3u8", ignoreCase = true) ||
                    value.contains("chname=", ignoreCase = true)
            }
        }
    }
}

// Items without their own orientation inherit the list-wide flag.
fun VideoListResponseData.resolveItemsWithCoverOrientation(): List<VideoItem> {
    // A missing list-wide flag counts as portrait.
    val defaultLandscape = coverIsLandscape == true
    return items.orEmpty().map { item ->
        val resolved = item.coverIsLandscape ?: defaultLandscape
        // Items are copied only when their value changes; for example, an item with null under a
        // list flag of true becomes a copy with true.
        if (item.coverIsLandscape == resolved) {
            item
        } else {
            item.copy(coverIsLandscape = resolved)
        }
    }
}

/**
 * After trimming, a blank value or "N/A" in any case becomes null, so no status is shown.
 */
private fun VideoItem.resolveSeriesStatus(): String? {
    return status
        ?.trim()
        ?.takeUnless { it.isEmpty() || it.equals("N/A", ignoreCase = true) }
}

/**
 * Missing text becomes empty and a missing duration becomes 0. Only positive episode counts are
 * kept, and the item's own source wins over sourceName.
 */
fun VideoItem.toVideo(categoryName: String, sourceName: String = ""): Video {
    return Video(
        id = key.orEmpty(),
        judul = title.orEmpty(),
        deskripsi = description.orEmpty(),
        urlVideo = episodeInfo?.videoUrl.orEmpty(),
        urlThumbnail = cover.orEmpty(),
        durasiDetik = episodeInfo?.duration ?: 0L,
        kategori = categoryName,
        playCount = hotScore?.trim()?.takeUnless { it.isEmpty() || it.equals("N/A", ignoreCase = true) },
        episodeCount = episodeCount?.takeIf { it > 0 },
        seriesStatus = resolveSeriesStatus(),
        source = source ?: sourceName,
        coverIsLandscape = coverIsLandscape == true
    )
}
