/*
 * Coroutine body that starts playback on a PlayerActivity. The source, start position, fallback
 * subtitle tracks and autostart flag are captured at construction, while headers, DASH audio, DRM
 * session and MIME type are read from the activity only when the body runs.
 */
package app.player.ui

import app.player2.PlayerSubtitle
import com.lordedex.app.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import app.player2.PlayerSubtitle as SubtitleTrack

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
        // A blank label counts as no label, so selectedSubtitle keeps whatever value it already
        // had.
        val subtitleLabel = activity.playerManager.getSubtitleLabel()
            ?.takeIf { it.isNotBlank() }
        subtitleLabel?.let {
            activity.selectedSubtitle = it
        }
        // The media key falls back in order: currentItemTag, then currentEpisode, then
        // currentEpisodeIndex.
        val onRetry: Any = activity.currentItemTag ?: activity.currentEpisode ?: activity.currentEpisodeIndex
        // The subtitles come from resolveStreams when it yields anything; when it yields an empty
        // list, the tracks passed to the constructor are used.
        activity.playVideo(
            url = sourceUrl,
            quality = sourceName,
            subtitles = streamsToTry.ifEmpty { tracks },
            startPosition = position,
            mediaKey = onRetry,
            headers = activity.requestHeaders,
            audioUrl = activity.dashAudioUrl,
            drmConfig = activity.currentDrmSession,
            mimeType = activity.currentMimeType,
            autoPlay = autoStart,
        )
    }
}
