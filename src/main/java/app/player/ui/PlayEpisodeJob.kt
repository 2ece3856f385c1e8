/*
 * Works out what to play for one episode and starts it on the player activity. An episode with its
 * own video URL plays that URL directly. Otherwise a source response is taken from the passed-in
 * response, then the activity cache, then a fetch, and a stream is chosen from it. That stream
 * either goes to the embed player or is split into video and audio URLs and passed to playVideo.
 * Along the way the job writes shared state onto the activity (streams, selectedStreamIndex,
 * attemptedStreams, audioTracks, dashAudioUrl, currentDrmSession, posterUrl), which later calls
 * read.
 */
package app.player.ui

import android.util.Log
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.data.model.UnifiedVideoSourceResponse
import com.lordedex.app.ui.player.PlayerActivity
import app.auth.canExtract
import app.auth.isDirectPlayable
import app.auth.UrlEncoder
import app.player2.PlayerSubtitle
import app.player2.DrmHelper
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import app.player.ui.PreparedHlsPlayback as QualityLabel

class PlayEpisodeJob(
    val episode: UnifiedEpisode,
    val activity: PlayerActivity,
    val cachedResponse: UnifiedVideoSourceResponse?,
    val startPosition: Long,
    val autoPlay: Boolean) {

    suspend fun invoke(scope: CoroutineScope) {
        val sourceProfile = activity.sourceProfile
        var videoUrl = episode.videoUrl
        // Subtitles collect in order: the episode's own entries first, then any from the source
        // response appended after them, with each URL used for both the first and last constructor
        // arguments.
        val subtitles = ArrayList<PlayerSubtitle>()

        // Add default subtitles to the list
        val eps = episode.subtitles
        if (eps != null) {
            for (sub in eps) {
                val url = sub.url
                subtitles.add(
                    PlayerSubtitle(
                        url,
                        sub.lang,
                        PlayerActivity.normalizeLanguage(sub.lang),
                        url
                    )
                )
            }
        }

        // Placeholder episodes have no source yet
        if (episode.id.startsWith("missing_", true)) {
            activity.hideLoadingIndicators()
            // The retry button is hidden here, whereas the fetch-failure paths below show it.
            activity.setRetryVisible(false)
            val retryMsg = activity.getString(R.string.player_episode_not_ready)
            activity.showMessage(retryMsg)
            return
        }

        // Stays "Auto" on the inline-URL path and whenever no stream sets a label.
        var qualityLabel = "Auto"
        var headers: Map<String, String>? = null
        var referer: String? = null
        // Set when the subtitle tracks were already prepared for the selected stream
        var preparedTracks: List<PlayerSubtitle>? = null

        if (videoUrl != null && videoUrl.isNotEmpty()) {
            // Inline video playing - no stream list
            activity.streams = emptyList()
            // The server button shows only if isUnplayableSource flags the inline URL.
            activity.uiController.setServerButtonVisible(PlayerActivity.isUnplayableSource(videoUrl))
            activity.uiController.setQualityLabelVisible(false)
        } else {
            // Locale.ROOT keeps the lowercased name the same on every device locale; a Turkish
            // locale, for example, would otherwise change how "I" lowercases.
            val buildId = activity.providerName.lowercase(Locale.ROOT)

            // Use cached response if provided, otherwise check cache
            var response = cachedResponse ?: activity.getCachedSource(episode)
            Log.d("PlayerDebug", "playEpisode: Checking cache for Ep ${episode.number}. Cached: ${response != null}")
            // Captured before any fetch, so only freshly fetched responses are written back to the
            // cache at 98.
            val fromCache = response != null

            if (response == null) {
                try {
                    Log.d("PlayerDebug", "playEpisode: Fetching source from API for Ep ${episode.number}")
                    response = PlayerActivity.fetchVideoSource(activity, buildId, episode.id, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.hideLoadingIndicators()
                    activity.setRetryVisible(true)
                    activity.showMessage("Gagal memuat video. Periksa koneksi internet.")
                    response = null
                }
            }

            // Reached both when the fetch threw and when it returned null.
            if (response == null) {
                activity.setRetryVisible(true)
                activity.streams = emptyList()
                activity.uiController.setServerButtonVisible(PlayerActivity.isUnplayableSource(videoUrl))
                activity.uiController.setQualityLabelVisible(false)
            } else {
                val response2 = activity.dedupeStreams(response)

                // Update cache if we fetched fresh data
                if (!fromCache) {
                    PlayerActivity.cacheEpisodeResponse(activity, episode, response2)
                }

                // Starts stream bookkeeping fresh for this episode, so earlier attempts and the
                // earlier index don't carry over.
                activity.attemptedStreams.clear()
                activity.streams = response2.streams
                activity.selectedStreamIndex = 0

                // Prefer directly playable streams, fall back to all of them
                val unique = response2.streams
                val playable = unique.filter { it.isDirectPlayable(activity.extractorManager) }
                // With 3 streams of which only 1 is directly playable, the candidates are just
                // that 1. With none playable, all 3 stay candidates.
                val streams = if (playable.isEmpty()) response2.streams else playable

                // Update UI with available streams
                activity.uiController.setServerButtonVisible(!response2.streams.isEmpty())
                activity.uiController.setQualityLabelVisible(PlayerTrackDialogs.hasQualityChoices(response2.streams, emptyList()))

                // Select best stream
                val preferredQuality = activity.getPreferredQuality()
                // Mode 0 is MODE_PRIVATE. A missing key gives "" and skips the saved-label match.
                val savedLabel = activity.getSharedPreferences("video_prefs", 0)
                    .getString("preferred_quality_label", "") ?: ""

                var selectedStream: UnifiedStream? = null
                // A saved label beats the numeric preference. The stream's quality is trimmed and
                // compared ignoring case, while savedLabel is used as stored.
                if (!savedLabel.isBlank()) {
                    selectedStream = streams.firstOrNull { stream ->
                        stream.quality?.trim()?.equals(savedLabel, true) == true
                    }
                    if (selectedStream != null) {
                        qualityLabel = selectedStream.quality?.takeIf { !it.isBlank() } ?: savedLabel
                    }
                }

                // For preferredQuality 720, "720", "720p" and "720P" match here.
                if (preferredQuality > 0) {
                    if (selectedStream == null) {
                        selectedStream = streams.firstOrNull { stream ->
                            stream.quality?.trim()?.equals(preferredQuality.toString(), true) == true ||
                                stream.quality?.trim()?.equals("${preferredQuality}p", true) == true
                        }
                        if (selectedStream == null) {
                            // Fall back to comparing only the digits of the quality label
                            selectedStream = streams.firstOrNull { stream ->
                                val label = stream.quality?.trim() ?: ""
                                if (label.isEmpty()) {
                                    false
                                } else if (label.equals(preferredQuality.toString(), true) ||
                                    label.equals("${preferredQuality}p", true)) {
                                    true
                                } else {
                                    // Keeps only digits, so "HD 720p" gives "720" and matches 720,
                                    // while "1080p60" gives "108060" and does not match 1080.
                                    label.filter { it.isDigit() } == preferredQuality.toString()
                                }
                            }
                        }
                    }
                    if (selectedStream != null) {
                        // Uses the stream's own label when non-blank, so "720P" stays as written.
                        qualityLabel = selectedStream.quality?.takeIf { !it.isBlank() } ?: "${preferredQuality}p"
                    }
                }

                if (selectedStream == null) {
                    selectedStream = activity.pickBestStream(streams)
                    // pickBestStream may yield null, for example on an empty list, which leaves
                    // the label "Auto".
                    qualityLabel = selectedStream?.quality?.takeIf { !it.isBlank() } ?: "Auto"
                }

                // The index is taken in the full response2.streams list rather than the filtered
                // candidates. A missing or null stream maps to 0.
                activity.selectedStreamIndex = selectedStream
                    ?.let { stream -> response2.streams.indexOf(stream).takeIf { it >= 0 } } ?: 0

                // Add API subtitles to the list (on top of default ones)
                val s = response2.subtitles
                if (s != null) {
                    for (sub2 in s) {
                        val url = sub2.url
                        subtitles.add(
                            PlayerSubtitle(
                                url,
                                sub2.lang,
                                PlayerActivity.normalizeLanguage(sub2.lang),
                                url
                            )
                        )
                    }
                }

                val tracks = PlayerActivity.prepareSubtitles(activity, subtitles)
                activity.audioTracks = tracks

                // A null result leaves videoUrl empty, and the check at 217 then reports failure
                // unless the embed branch returns first.
                val urls = PlayerActivity.splitStreamUrls(selectedStream)
                videoUrl = urls?.videoUrl ?: ""
                activity.dashAudioUrl = urls?.audioUrl
                headers = selectedStream?.headers
                referer = PlayerActivity.streamReferer(activity, selectedStream)
                // The DRM config depends on both the stream and the Widevine L3 mode preference,
                // and it is later passed to playVideo.
                activity.currentDrmSession = if (selectedStream != null) {
                    DrmHelper.buildDrmConfig(selectedStream, activity.preferenceManager.getWidevineL3Mode())
                } else {
                    null
                }

                // Embedded streams are handed to a separate player
                if (selectedStream != null && (selectedStream.format.equals("iframe", true) || selectedStream.canExtract(activity.extractorManager))) {
                    activity.updateEpisodeInfo(episode.displayLabel, episode.title, episode.number, activity.currentSeason)
                    activity.playEmbed(selectedStream.url ?: "", selectedStream.headers, startPosition, qualityLabel, tracks, episode)
                    return
                }
                // Lets 208 reuse these tracks instead of preparing the same list twice.
                preparedTracks = tracks
            }
        }

        // With no contentId nothing plays, and streams is cleared so no stale list remains.
        if (activity.contentId.isEmpty()) {
            activity.streams = emptyList()
            return
        }

        // On the inline-URL path this prepares only the episode's own subtitles.
        val tracks = preparedTracks ?: PlayerActivity.prepareSubtitles(activity, subtitles)
        activity.audioTracks = tracks

        val thumbnailUrl = episode.thumbnailUrl
        // A null or blank thumbnail leaves whatever posterUrl the activity already held.
        if (thumbnailUrl != null && !thumbnailUrl.isBlank()) {
            activity.posterUrl = thumbnailUrl
        }
        activity.updatePoster(null)

        if (videoUrl.isNullOrEmpty()) {
            activity.hideLoadingIndicators()
            activity.setRetryVisible(true)
            // The message is suppressed while the activity is finishing or premium-locked, but
            // retry is still shown.
            if (!activity.isFinishing && !activity.isPremiumLocked) {
                activity.showMessage("Gagal memuat source video.")
            }
            return
        }

        // The chosen label is wrapped in QualityLabel, and its qualityText is what reaches the
        // player.
        val quality = QualityLabel(qualityLabel)

        // Start playback with the selected stream
        activity.playVideo(
            UrlEncoder.encodeUrl(videoUrl),
            quality.qualityText,
            tracks,
            startPosition,
            autoPlay,
            null,
            episode,
            headers,
            false,
            activity.dashAudioUrl,
            activity.currentDrmSession,
            referer,
            false
        )
    }
}
