/*
 * Pairs a unified video source response with the time, in milliseconds, when it was cached.
 */
package app.player.ui

import com.lordedex.app.data.model.UnifiedVideoSourceResponse

data class CachedEpisodeSource(
    val source: UnifiedVideoSourceResponse,
    val cachedAtMs: Long)
