package app.player.ui

import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity

import playback.createStreamConfig

suspend fun loadStreamSuspend(
    activity: PlayerActivity,
    sourceOverride: StreamPlaybackTarget?,
    stream: UnifiedStream,
    startPosition: Long
) {
    // A video URL from sourceOverride wins over stream.url.
    val videoUrlSource = sourceOverride?.videoUrl ?: stream.url
    val headers = stream.headers
    // A missing stream quality is shown as "Auto".
    val baseQuality = stream.quality ?: "Auto"
    val currentSourceKey = activity.buildSourceKey(stream)
    val trackInfo = activity.createTrackInfo(baseQuality)

    // With no override and no stream URL, an empty string is passed.
    val resolvedVideoUrl = sourceOverride?.videoUrl ?: (stream.url ?: "")
    activity.playVideo(
        videoUrl = resolvedVideoUrl,
        currentQuality = trackInfo.qualityText,
        audioTracks = activity.audioTracks,
        startPosition = startPosition,
        isCache = activity.uiController.isAutoNextEnabled(),
        subtitleUrl = null,
        cachedContent = activity.currentEpisode ?: activity.currentEpisodeIndex,
        headers = stream.headers,
        sourceKey = activity.buildSourceKey(stream),
        audioUrl = sourceOverride?.audioUrl,
        streamConfig = createStreamConfig(stream, activity.playerSettings().streamMode()),
    )
}
