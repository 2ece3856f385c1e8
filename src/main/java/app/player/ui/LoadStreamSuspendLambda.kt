/*
 * Starts playback of a resolved stream in the player activity. It takes the video and audio URLs
 * from the override target when given, and otherwise the stream URL. Headers, DRM settings built
 * from the stream and the Widevine L3 preference, and the auto-next flag are passed along.
 */
package app.player.ui

import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity

import app.player2.DrmHelper

suspend fun loadStreamSuspend(
    activity: PlayerActivity,
    sourceOverride: StreamPlaybackTarget?,
    stream: UnifiedStream,
    startPosition: Long
) {
    val videoUrlSource = sourceOverride?.videoUrl ?: stream.url
    val headers = stream.headers
    val baseQuality = stream.quality ?: "Auto"
    val currentSourceKey = activity.buildStreamKey(stream)
    val trackInfo = PreparedHlsPlayback(baseQuality)

    // The override URL wins; if it and the stream URL are both null, an empty string is passed.
    val resolvedVideoUrl = sourceOverride?.videoUrl ?: (stream.url ?: "")
    // The media key is the current episode, or the episode index when there is none.
    activity.playVideo(
        url = resolvedVideoUrl,
        quality = trackInfo.qualityText,
        subtitles = activity.audioTracks,
        startPosition = startPosition,
        autoPlay = activity.uiController.isAutoNextEnabled(),
        subtitleUrl = null,
        mediaKey = activity.currentEpisode ?: activity.currentEpisodeIndex,
        headers = stream.headers,
        audioUrl = sourceOverride?.audioUrl,
        drmConfig = DrmHelper.buildDrmConfig(stream, activity.preferenceManager.getWidevineL3Mode()),
    )
}
