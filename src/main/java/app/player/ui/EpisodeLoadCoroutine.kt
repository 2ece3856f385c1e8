/*
 * Starts playback of the current episode in a coroutine tied to the activity lifecycle. It
 * resolves audio tracks first, then passes the URL, headers, resume position and DRM config to
 * playVideo.
 */
package app.player.ui

import androidx.lifecycle.lifecycleScope
import app.player2.buildDrmConfig
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity
import kotlinx.coroutines.launch

/**
 * Loads the current episode, carrying over the current playback state (position, play-when-ready,
 * tracks).
 */
fun PlayerActivity.EpisodeLoadCoroutine(
    target: StreamPlaybackTarget?,
    defaultStreamUrl: String,
    headers: Map<String, String>,
    quality: String,
    stream: UnifiedStream?,
    resumePosition: Long,
) {
        lifecycleScope.launch {
            // resolveStreams finishes before playVideo runs, and its result is passed as the
            // subtitles argument.
            val resolvedTracks = resolveStreams(audioTracks)
            // A target URL takes precedence over the default stream URL.
            val videoUrl = target?.videoUrl ?: defaultStreamUrl
            // autoPlay reads isPlaying() when the coroutine runs, and mediaKey falls back to
            // currentEpisodeIndex when currentEpisode is null.
            playVideo(
                url = videoUrl,
                quality = quality,
                subtitles = resolvedTracks,
                startPosition = resumePosition,
                autoPlay = isPlaying(),
                subtitleUrl = null,
                mediaKey = currentEpisode ?: currentEpisodeIndex,
                headers = headers,
                audioUrl = target?.audioUrl,
                drmConfig = stream?.buildDrmConfig(preferenceManager.getWidevineL3Mode()),
            )
        }
}
