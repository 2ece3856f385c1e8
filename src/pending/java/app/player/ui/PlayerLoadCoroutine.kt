package app.player.ui

import com.lordedex.app.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope

/**
 * This is a coroutine body. It reads player state from activity when it runs, not when it is
 * constructed.
 */
class PlayerLoadCoroutine(
    private val activity: PlayerActivity,
    private val sourceUrl: String,
    private val sourceName: String,
    private val position: Long,
    private val tracks: List<SubtitleTrack>,
    private val autoStart: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val streamsToTry = activity.resolveStreams(activity.audioTracks)
        val subtitleLabel = activity.playerManager.getSubtitleLabel()
            ?.takeIf { it.isNotBlank() }
        subtitleLabel?.let {
            activity.currentServer = it
        }
        // The first non-null of pendingAction, currentEpisode and currentEpisodeIndex is used.
        val onRetry: Any = activity.pendingAction ?: activity.currentEpisode ?: activity.currentEpisodeIndex
        activity.playVideo(
            sourceUrl = sourceUrl,
            sourceName = sourceName,
            streams = streamsToTry,
            position = position,
            tracks = tracks,
            onRetry = onRetry,
            customHeaders = activity.requestHeaders,
            isDestroyed = activity.isPlayerDestroyed,
            backupWebPage = activity.dashAudioUrl,
            drmSession = activity.currentDrmSession,
            drmScheme = activity.currentMimeType,
            autoStart = autoStart,
        )
    }
}
