/*
 * Turns a page URL into playback by running the activity's extractor manager on it. On success, it
 * merges headers and subtitles, records the extracted qualities and starts playVideo with the
 * direct link. On failure, it asks the activity for another server. That server is either sent
 * back through native extraction or played directly with an optional separate audio URL, DRM
 * config and referer. When no server is left, it clears saved progress, hides loading indicators
 * and shows a retry error.
 */
package app.player.ui

import android.util.Log
import app.auth.canExtract
import app.playback.PlaybackCache
import app.player2.DrmHelper
import app.player2.PlayerSubtitle
import com.lordedex.app.R
import com.lordedex.app.ui.player.PlayerActivity
import app.player2.PlayerSubtitle as ExternalSubtitle

suspend fun resolveStreamCoroutine(
    activity: PlayerActivity,
    currentUrl: String,
    externalSubtitles: List<ExternalSubtitle>,
    originalHeaders: Map<String, String>?,
    originalQuality: String,
    startPos: Long,
    overrideSessionKey: Any?
) {
    val extractorManager = activity.extractorManager
    val extractedVideo = extractorManager.extract(currentUrl)

    if (extractedVideo != null) {
        val streamQualities = extractedVideo.streams
        val directLink = extractedVideo.url
        val embeddedSubtitles = extractedVideo.subtitles
        val streamHeaders = extractedVideo.headers

        Log.d("PlayerExtractor", "Ekstraksi berhasil. Direct Link: $directLink")
        // The first extracted stream's quality is used as the label, falling back to the caller's
        // quality when the extractor returned no streams.
        val extractedVideoQuality = if (streamQualities.isNotEmpty()) streamQualities.first().quality else originalQuality

        // External subtitles come first, followed by embedded ones. filterIsInstance drops any
        // embedded entry that is not a PlayerSubtitle.
        val finalSubtitles = mutableListOf<ExternalSubtitle>().apply {
            addAll(externalSubtitles)
            addAll(embeddedSubtitles.filterIsInstance<PlayerSubtitle>())
        }
        // Stream headers are added last, so they override the caller's headers on duplicate keys.
        val mergedHeaders = mutableMapOf<String, String>().apply {
            originalHeaders?.let { putAll(it) }
            streamHeaders?.let { putAll(it) }
        }

        activity.linkSubtitles = embeddedSubtitles.filterIsInstance<PlayerSubtitle>()
        if (streamQualities.isNotEmpty()) {
            activity.availableSubtitleTracks = streamQualities
            activity.uiController.setQualityLabelVisible(true)
        }
        // An empty header map is passed on as null.
        val finalHeaders = mergedHeaders.ifEmpty { null }
        // The extracted streams are played by URL alone (quality switch), so their headers are kept per URL.
        PlaybackCache.setUrlHeaders(extractedVideo, finalHeaders)

        val prepared = PreparedHlsPlayback(extractedVideoQuality)
        // The media key prefers the override, then the current episode, then the episode index.
        val currentMediaKey = overrideSessionKey ?: activity.currentEpisode ?: activity.currentEpisodeIndex
        activity.playVideo(directLink, prepared.qualityText, finalSubtitles, startPos, activity.uiController.isAutoNextEnabled(), null, currentMediaKey, finalHeaders)

    } else {
        Log.e("PlayerExtractor", "Semua extractor gagal menemukan stream untuk: $currentUrl")

        val fallbackStreams = activity.streams
        // pickStreamIndex chooses the next server from the current selection. A null result means
        // no server is left to try.
        val nextServerIdx = activity.pickStreamIndex(activity.selectedStreamIndex, fallbackStreams)

        if (fallbackStreams.isNotEmpty() && nextServerIdx != null) {
            activity.selectedStreamIndex = nextServerIdx
            val nextServer = fallbackStreams[nextServerIdx]
            activity.showMessage(R.string.player_server_retry_next)

            val subs = activity.buildExternalSubtitles()
            val fallbackMediaKey = activity.currentEpisode ?: activity.currentEpisodeIndex

            // Servers the extractor manager can handle go back through native extraction. Others
            // are played directly.
            if (nextServer.canExtract(extractorManager)) {
                val nextUrl = nextServer.url ?: ""
                val nextHeaders = nextServer.headers
                val nextQuality = nextServer.quality ?: "Auto"
                activity.startNativeExtraction(nextUrl, nextHeaders, startPos, nextQuality, subs, fallbackMediaKey)
            } else {
                // splitStreamUrls may provide separate video and audio URLs. Without it, the
                // server's own URL is played with no audio track.
                val sourceInfo = PlayerActivity.splitStreamUrls(nextServer)
                val nextUrl = sourceInfo?.videoUrl ?: nextServer.url
                val nextHeaders = nextServer.headers
                val nextQuality = nextServer.quality ?: "Auto"
                val nextSessionKey = activity.buildStreamKey(nextServer)

                val prepared = PreparedHlsPlayback(nextQuality)
                activity.playVideo(nextUrl ?: "", prepared.qualityText, subs, startPos, activity.uiController.isAutoNextEnabled(), null, fallbackMediaKey, nextHeaders, audioUrl = sourceInfo?.audioUrl, drmConfig = DrmHelper.buildDrmConfig(nextServer, activity.preferenceManager.getWidevineL3Mode()), referer = PlayerActivity.streamReferer(activity, nextServer))
            }
        } else {
            // When every option has failed, saved progress and its session key are removed before
            // the error is shown.
            activity.clearPlaybackProgress(removeSessionKey = true)
            activity.hideLoadingIndicators()
            activity.showRetryError("Gagal mengekstrak video. Coba muat ulang.")
        }
    }
}
