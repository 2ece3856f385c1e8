/*
 * Resolves a playable source for one episode and appends it to the player's playlist ahead of
 * time. A local download is used first; otherwise the episode's own URL and subtitles are used,
 * and a source is fetched from the provider when that URL is empty. Remote URLs that an extractor
 * handles are then extracted, and stream keys may be probed on the IO dispatcher. A DRM license
 * preload can end the work. Failed steps return without appending, and exceptions are printed and
 * swallowed.
 */
package app.player.ui

import android.util.Log
import androidx.media3.common.StreamKey
import h6.DownloadManager
import app.player2.DrmHelper
import app.player2.PlayerDrmConfig
import app.player2.PlayerSubtitle
import com.lordedex.app.ui.player.PlayerActivity
import app.auth.UrlEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Preloads the given episode into the player's playlist in the background.
 */
class PreloadCoroutine(
    val episodeIndex: Int,
    val activity: PlayerActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val extractorManager = activity.extractorManager
        try {
            // Both lookups use episodeIndex as the episode number; when a download exists it wins
            // even if the episode is also listed.
            val downloadItem = activity.findDownloadForChapter(episodeIndex)
            val episode = activity.episodes.find { it.number == episodeIndex }

            var videoUrl: String? = null
            var headers: Map<String, String>? = null
            val subs = mutableListOf<PlayerSubtitle>()
            var trackSelections: List<StreamKey>? = null
            var audioUrl: String? = null
            var drmConfig: PlayerDrmConfig? = null

            if (downloadItem != null) {
                // For downloads the item's id serves as the video URL and also keys the stored
                // download lookup below.
                videoUrl = downloadItem.id
                audioUrl = downloadItem.audioUrl
                
                if (!downloadItem.subtitlesJson.isNullOrEmpty()) {
                    try {
                        // subtitlesJson is read as a language-to-path map, and each entry becomes
                        // one subtitle with a normalized language code.
                        val map: Map<String, String> = activity.gson.fromJson(downloadItem.subtitlesJson, activity.subtitleMapType)
                        map.forEach { (lang, path) ->
                            subs.add(PlayerSubtitle(path, lang, PlayerActivity.normalizeLanguage(lang)))
                        }
                    } catch (e: Exception) {
                        // Unreadable subtitle JSON is ignored.
                    }
                }
                // The single subtitlePath is a fallback, used only when the JSON gave no
                // subtitles.
                if (subs.isEmpty() && !downloadItem.subtitlePath.isNullOrEmpty()) {
                    subs.add(PlayerSubtitle(downloadItem.subtitlePath, "Indonesia", "id"))
                }

                val download = DownloadManager.findExoDownload(downloadItem.id)
                // Stream keys come from the stored download's request; they stay null when no
                // stored download matches the id.
                trackSelections = download?.request?.streamKeys
            } else if (episode != null) {
                // Preloading stops when the episode is the current source or the id starts with
                // "missing_" in any case.
                if (activity.isCurrentSource(episode) || episode.id.startsWith("missing_", ignoreCase = true)) {
                    return
                }
                videoUrl = episode.videoUrl
                episode.subtitles?.forEach {
                    val encodedUrl = UrlEncoder.encodeUrl(it.url)
                    subs.add(PlayerSubtitle(encodedUrl, it.lang, PlayerActivity.normalizeLanguage(it.lang)))
                }

                // A source is fetched only when the episode carries no URL. Its chosen stream can
                // supply separate video and audio URLs, request headers and a DRM config built
                // with the saved Widevine L3 mode.
                if (videoUrl.isNullOrEmpty()) {
                    val next = activity.fetchVideoSource(activity.providerName.lowercase(), episode.id, false)
                    Log.d("PlayerDebug", "preloadLegacy: Fetched source for Ep $episodeIndex. Result: ${next != null}")
                    if (next != null) {
                        val source = activity.prepareSourceResponse(next)
                        val stream = activity.selectStream(source.streams)
                        val streamUrls = PlayerActivity.splitStreamUrls(stream)
                        videoUrl = streamUrls?.videoUrl
                        audioUrl = streamUrls?.audioUrl
                        headers = stream?.headers
                        drmConfig = stream?.let {
                            DrmHelper.buildDrmConfig(it, activity.preferenceManager.getWidevineL3Mode())
                        }
                        source.subtitles.forEach {
                            subs.add(PlayerSubtitle(it.url, it.lang, PlayerActivity.normalizeLanguage(it.lang)))
                        }
                    }
                }
            }

            // The preload ends here when videoUrl is still null, which happens with no download
            // and no episode or when the fetch returned nothing. It also ends when there is no
            // player.
            var finalVideoUrl: String = videoUrl ?: return
            if (activity.playerManager.player == null) return

            var mergedHeaders = headers
            var subtitles: List<PlayerSubtitle> = subs
            val isLocal = downloadItem != null

            // Downloaded files are never extracted, even when an extractor claims the URL.
            if (extractorManager.hasExtractorFor(finalVideoUrl) && !isLocal) {
                Log.d("PlayerDebug", "SmartPreload(Legacy): URL requires extraction: $finalVideoUrl")
                val extracted = extractorManager.extract(finalVideoUrl)
                if (extracted == null) {
                    Log.e("PlayerDebug", "SmartPreload(Legacy): Extraction failed.")
                    return
                }
                finalVideoUrl = extracted.url
                // Headers merge in insertion order with the extracted ones added last, so on a
                // shared key the extracted value wins; an empty merge becomes null.
                val combinedHeaders = LinkedHashMap<String, String>()
                headers?.let { combinedHeaders.putAll(it) }
                extracted.headers?.let { combinedHeaders.putAll(it) }
                mergedHeaders = if (combinedHeaders.isEmpty()) null else combinedHeaders
                val combinedSubtitles = ArrayList<PlayerSubtitle>()
                combinedSubtitles.addAll(subs)
                // Only extracted entries that are PlayerSubtitle instances are kept, after the
                // earlier subtitles.
                combinedSubtitles.addAll(extracted.subtitles.filterIsInstance<PlayerSubtitle>())
                subtitles = combinedSubtitles
                Log.d("PlayerDebug", "SmartPreload(Legacy): Extraction successful -> $finalVideoUrl")
            }

            // Without stored stream keys, probe the stream for them off the main thread.
            var trackIndex: Int? = null
            if (!isLocal && trackSelections.isNullOrEmpty() && activity.needsTrackProbe(finalVideoUrl)) {
                // The preferred track is read before probing. It is stored by episode id, episode
                // number and URL, and tagged, only when the probe returned keys and the index is
                // above 0, so a preference of 0 leaves trackIndex null.
                val preferredTrack = activity.preferredTrackIndex()
                trackSelections = withContext(Dispatchers.IO) {
                    activity.probeStreamKeys(finalVideoUrl, mergedHeaders)
                }
                if (!trackSelections.isNullOrEmpty() && preferredTrack > 0) {
                    trackIndex = preferredTrack
                    episode?.id?.let { activity.trackIndexByEpisodeId[it] = preferredTrack }
                    activity.trackIndexByEpisodeNumber[episodeIndex] = preferredTrack
                    activity.trackIndexByUrl[finalVideoUrl] = preferredTrack
                }
            }

            // A true result from the DRM license preload ends the preload without appending.
            if (activity.preloadDrmLicense(drmConfig, "episode $episodeIndex")) {
                return
            }

            // The ASS/SSA check below looks at this resolved list, not the raw subtitles.
            val resolvedSubtitles = activity.resolveStreams(subtitles)
            // ASS/SSA subtitles are not queued here; they are loaded on the auto-next transition instead.
            if (activity.hasAssSubtitle(resolvedSubtitles)) {
                Log.d("PlayerDebug", "SmartPreload(Legacy): Next episode $episodeIndex uses ASS/SSA subtitles. Skipping playlist queue so subtitles can reload cleanly on auto-next.")
                return
            }

            // The tag bundles the episode number, track index, headers, audio URL and DRM config
            // with the appended source.
            activity.playerManager.appendMediaSource(
                videoUrl = finalVideoUrl,
                subtitles = resolvedSubtitles,
                tag = PreloadedPlaybackTag(
                    episodeIndex,
                    trackIndex,
                    mergedHeaders,
                    audioUrl,
                    drmConfig
                ),
                trackSelections = trackSelections,
                headers = mergedHeaders,
                isLocal = isLocal,
                audioUrl = audioUrl,
                drmConfig = drmConfig
            )
        } catch (e: Exception) { e.printStackTrace() }
    }
}
