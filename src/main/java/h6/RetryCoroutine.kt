/*
 * Takes one pending DownloadItem from its stored fields to a queued download in DownloadManager.
 * run marks the row as processing. It then either keeps the stored URL, headers and subtitles or,
 * when needsResolve says so, fetches a source from ServerRepository and takes the stream, URLs,
 * headers, DRM config and subtitles from it. Next it saves subtitles locally, builds a prepared
 * request for adaptive or protected streams, and queues the audio part before the video. In every
 * outcome the job entry for the item's id is removed from getJobsById.
 */
package h6

import android.util.Log
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.offline.DownloadRequest
import app.download.DownloadTarget
import app.download.PremiumAccessException
import app.download.ServerRepository
import app.download.getDownloadSource
import app.player2.DrmHelper
import app.player2.PlayerDrmConfig
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.data.model.UnifiedSubtitle
import com.lordedex.app.data.repository.DownloadItem
import kotlinx.coroutines.CancellationException

/**
 * The job behind a pending download (id "pending_..."): resolves its stream from the backend when
 * needed, saves its subtitles, prepares adaptive streams and hands the result to queueDownload.
 * A failure leaves the row as "Gagal" so it can be resumed or deleted.
 */
class RetryCoroutine(private val item: DownloadItem) {

    suspend fun run() {
        val manager = DownloadManager
        try {
            manager.updatePendingStatus(item.id, "Memproses...")
            // A blank stored URL counts as missing, so without a resolve step the run ends as
            // "Gagal".
            var target = item.initialVideoUrl?.takeIf { it.isNotBlank() }?.let { DownloadTarget(it, item.audioUrl) }
            var stream: UnifiedStream? = null
            var drmConfig: PlayerDrmConfig? = null
            var headers = item.headers
            var subtitles: List<UnifiedSubtitle> = parseSubtitles(item.subtitlesJson)
            // Without a resolve, stream and drmConfig stay null, so only the URL checks choose the
            // MIME type and no DRM setup is done.
            if (manager.needsResolve(item)) {
                // error throws IllegalStateException, which the generic catch turns into the
                // "Gagal" status; the same holds for the other error calls below.
                val episodeId = item.episodeId ?: error("Episode tidak diketahui.")
                val source = ServerRepository().getDownloadSource(item.source, episodeId, item.bookId)
                    ?: error("Sumber unduhan tidak ditemukan.")
                val chosen = manager.chooseStream(source.streams, item, item.preferredHeight)
                stream = chosen
                // A null pick keeps the stored target, and the chosen stream's headers replace the
                // stored ones only when they are non-null.
                target = manager.pickSources(chosen) ?: target
                headers = chosen.headers ?: headers
                // Protected streams get an offline license while the request is prepared.
                drmConfig = DrmHelper.buildDrmConfig(chosen, manager.getWidevineMode())
                // Subtitles saved in the item take precedence; the source's subtitles are used
                // only when none were parsed.
                if (subtitles.isEmpty()) subtitles = source.subtitles
            }
            val videoTarget = target ?: error("URL video tidak tersedia.")
            // Subtitles are stored as lang -> local file, the first one also as subtitlePath.
            val localSubtitles = LinkedHashMap<String, String>()
            for (subtitle in subtitles) {
                // A failed subtitle download (null) is skipped and an empty lang is stored as
                // "Subtitle". A repeated lang overwrites the earlier file while keeping its first
                // position in the map.
                manager.downloadSubtitle(subtitle.url, manager.subtitleFileName(item, subtitle), headers)
                    ?.let { localSubtitles[subtitle.lang.ifEmpty { "Subtitle" }] = it }
            }
            val readyItem = item.copy(
                headers = headers,
                audioUrl = videoTarget.audioUrl,
                subtitlesJson = if (localSubtitles.isEmpty()) item.subtitlesJson else manager.gson.toJson(localSubtitles),
                subtitlePath = localSubtitles.values.firstOrNull() ?: item.subtitlePath
            )
            val videoUrl = videoTarget.videoUrl
            val mimeType = when {
                // DASH is checked first and the format comparison ignores case, so a stream with
                // format "DASH" gets MPD even if its URL would pass the HLS test.
                stream?.format.equals("dash", ignoreCase = true) || manager.isDashUrl(videoUrl) -> MimeTypes.APPLICATION_MPD
                manager.isM3u8Url(videoUrl) || (stream != null && manager.isHlsMaster(stream)) -> MimeTypes.APPLICATION_M3U8
                else -> null
            }
            // Adaptive streams are prepared so the request carries the chosen tracks; the item's
            // JSON holds the same field names as DownloadMetadata.
            val request = if (mimeType != null || drmConfig != null) {
                // The request carries the updated item as UTF-8 JSON, so the local subtitle paths
                // and final headers travel with it.
                val data = manager.gson.toJson(readyItem).toByteArray(Charsets.UTF_8)
                manager.prepareOnMain(videoUrl, item.preferredHeight, data, headers, mimeType, drmConfig) as DownloadRequest?
                    ?: error("Gagal menyiapkan unduhan.")
            } else {
                null
            }
            // The audio part is queued before the video under the id plus "_audio", flagged
            // isAudioPart and with audioUrl cleared.
            videoTarget.audioUrl?.let { audioUrl ->
                manager.queueDownload(item.id + "_audio", readyItem.copy(isAudioPart = true, audioUrl = null), audioUrl, null)
            }
            manager.queueDownload(item.id, readyItem, videoUrl, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PremiumAccessException) {
            manager.updatePendingStatus(item.id, "Gagal")
            manager.postToast(manager.getPremiumTitle(e) + "\n" + manager.getPremiumMessage(e))
        } catch (e: Exception) {
            Log.e("DownloadQueue", "Failed to resolve download " + item.id, e)
            manager.updatePendingStatus(item.id, "Gagal")
        } finally {
            // Runs after success, failure and cancellation alike.
            manager.getJobsById().remove(item.id)
        }
    }

    private fun parseSubtitles(json: String?): List<UnifiedSubtitle> {
        if (json.isNullOrBlank()) return emptyList()
        // Blank or unparsable JSON yields an empty list, which lets the resolve step fill
        // subtitles from the source.
        val map: Map<String, String> = runCatching {
            DownloadManager.gson.fromJson<Map<String, String>>(json, DownloadManager.getStringMapType())
        }.getOrNull() ?: return emptyList()
        return map.map { (lang, url) -> UnifiedSubtitle(lang = lang, url = url) }
    }
}
