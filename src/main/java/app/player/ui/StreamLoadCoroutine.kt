/*
 * Launches a lifecycle-bound coroutine that plays a chosen stream. Each value comes from the
 * target first, then the stream, then the passed fallbacks. The caller's position, play state,
 * audio tracks and episode key go to playVideo unchanged.
 */
package app.player.ui

import androidx.lifecycle.lifecycleScope
import app.player2.PlayerSubtitle
import app.player2.buildDrmConfig
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity
import kotlinx.coroutines.launch
import app.player2.PlayerSubtitle as TrackInfo

/**
 * Loads a specific stream, carrying over the current playback state (position,
 * play-when-ready, tracks).
 */
fun PlayerActivity.StreamLoadCoroutine(
    target: StreamPlaybackTarget?,
    stream: UnifiedStream,
    headers: Map<String, String>,
    fallbackQuality: String,
    fallbackAudioUrl: String?,
    currentAudioTracks: List<TrackInfo>,
    resumePosition: Long,
    wasPlaying: Boolean,
    episode: Any?,
) {
    lifecycleScope.launch {
        // The URL is taken from the target, then the stream, and is otherwise the empty string.
        val videoUrl = target?.videoUrl ?: stream.url ?: ""
        // Stream headers replace the caller's headers as a whole; the two maps are not merged.
        val effectiveHeaders = stream.headers ?: headers
        val qualityText = stream.quality ?: fallbackQuality
        // The quality text is wrapped in PreparedHlsPlayback, and that object's qualityText is
        // what playVideo receives.
        val resolvedQuality = PreparedHlsPlayback(qualityText)
        // As in the episode loader, the audio tracks are passed as the subtitles argument.
        playVideo(
            url = videoUrl,
            quality = resolvedQuality.qualityText,
            subtitles = currentAudioTracks,
            startPosition = resumePosition,
            autoPlay = wasPlaying,
            subtitleUrl = null,
            mediaKey = episode,
            headers = effectiveHeaders,
            audioUrl = target?.audioUrl ?: fallbackAudioUrl,
            drmConfig = stream.buildDrmConfig(preferenceManager.getWidevineL3Mode()),
        )
    }
}
