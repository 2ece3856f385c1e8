/*
 * Builds download items for a batch of chosen episodes and hands them to DownloadManager. run
 * fetches the poster on the IO dispatcher, then for each entry resolves the episode, skips it if
 * this book already has a matching download, and builds a DownloadItem with a derived pending id,
 * thumbnail, subtitles and video url. If no items remain, the host dialog is told on the main
 * thread. Otherwise every item is put into pendingItems, saved and refreshed before the host is
 * told and each download is resumed, so the host sees the items before their downloads start.
 */
package app.player.ui

import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.data.model.UnifiedSeason
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.data.repository.DownloadItem
import com.google.gson.Gson
import h6.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.player2.PlayerSubtitle
import app.extractor.ExtractorManager
import java.util.regex.Pattern
import app.player.ui.DownloadEpisodeModel
import app.extractor.ExtractorManager as StreamConfig

/**
 * Holds a snapshot of the player's selection and stream state; run switches dispatchers with
 * withContext, so it must be called from a coroutine.
 */
internal class EpisodeDownloadJob(
    private val context: PlayerTrackDialogs,
    private val posterUrl: String,
    private val bookId: String,
    private val entries: ArrayList<DownloadEpisodeModel>,
    private val selectedEpisodeId: String?,
    private val selectedEpisodeNum: Int,
    private val selectedSeasonIndex: Int,
    private val duplicateEpisodeNums: Set<Int>,
    private val downloadSubtitles: Boolean,
    private val streamSubtitles: List<PlayerSubtitle>?,
    private val currentStream: UnifiedStream?,
    private val bookTitle: String?,
    private val bookCoverUrl: String?,
    private val seasonTitle: String?,
    private val sourceName: String?,
    private val resolution: Int,
    private val bitrate: Int,
    private val episodesById: LinkedHashMap<String, UnifiedEpisode>,
    private val episodes: List<UnifiedEpisode>,
    private val seasons: List<UnifiedSeason>?,
    private val streamConfig: StreamConfig
) {

    suspend fun run() {
        val posterFileName = "poster_$bookId.jpg"
        // An empty posterUrl skips the fetch and leaves posterPath null for every item.
        val posterPath: String? = if (posterUrl.isEmpty()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                context.downloadImage(posterFileName, posterUrl)
            }
        }

        val items = ArrayList<DownloadItem>()
        for (entry in entries) {
            val episodeId = entry.episodeId
            val seasonIndex = entry.seasonIndex
            val episodeNum = entry.episodeNum

            // Resolve by id first, then by season and number, then by number alone
            val episode: UnifiedEpisode? =
                (if (!episodeId.isNullOrEmpty()) episodesById[episodeId] else null)
                    ?: seasonIndex?.let { index ->
                        seasons?.getOrNull(index)?.episodes?.firstOrNull { it.number == episodeNum }
                    }
                    ?: episodes.firstOrNull { it.number == episodeNum }

            // Whether this entry is the episode currently open in the player
            val isSelected = when {
                // When both ids are present, the ids alone decide.
                !selectedEpisodeId.isNullOrEmpty() && !episodeId.isNullOrEmpty() && episodeId == selectedEpisodeId -> true
                // Without a selected id, numbers must match and the season counts only when both
                // sides know it; entry season 1, episode 3 with selected episode 3 and
                // selectedSeasonIndex -1 is selected.
                selectedEpisodeId.isNullOrEmpty() && episodeNum == selectedEpisodeNum ->
                    seasonIndex == null || selectedSeasonIndex < 0 || seasonIndex == selectedSeasonIndex
                else -> false
            }

            val isDuplicateNum = duplicateEpisodeNums.contains(episodeNum)
            val alreadyQueued = DownloadManager.getItems().any { existing ->
                if (existing.bookId != bookId || existing.status == "Gagal") {
                    false
                } else {
                    // If only the new entry has an id, a number match counts only when that number
                    // is not shared across seasons, since the number alone would be ambiguous
                    // there.
                    val matches = if (!episodeId.isNullOrEmpty() && !existing.episodeId.isNullOrEmpty()) {
                        existing.episodeId == episodeId
                    } else if (!episodeId.isNullOrEmpty()) {
                        !isDuplicateNum && existing.chapterNum == episodeNum
                    } else {
                        existing.chapterNum == episodeNum
                    }
                    // Downloads whose id is in deletedIds are treated as absent.
                    matches && !DownloadManager.deletedIds.contains(existing.id)
                }
            }
            if (alreadyQueued) {
                continue
            }

            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so id "a/b c" gives "a_b_c"; with no id, or a blank result, a
            // duplicated number 4 at season index 1 gives "s2_e4", otherwise "4".
            val safeKey = episodeId
                ?.let { Pattern.compile("[^A-Za-z0-9._-]").matcher(it).replaceAll("_") }
                ?.takeIf { !it.isBlank() }
                ?: if (duplicateEpisodeNums.contains(episodeNum) && seasonIndex != null) {
                    "s${seasonIndex + 1}_e$episodeNum"
                } else {
                    episodeNum.toString()
                }
            // Two entries with the same bookId and safeKey get the same id, so the later one
            // replaces the earlier in pendingItems.
            val pendingId = "pending_${bookId}_$safeKey"

            val thumbnailUrl = episode?.thumbnailUrl
            val thumbnailPath: String? = if (!thumbnailUrl.isNullOrEmpty()) {
                val thumbFileName = "ep_thumb_${bookId}_$safeKey.jpg"
                if (thumbnailUrl.isEmpty()) {
                    null
                } else {
                    withContext(Dispatchers.IO) {
                        context.downloadImage(thumbFileName, thumbnailUrl)
                    }
                }
            } else {
                null
            }

            // Subtitles stored as a JSON map of language to url
            val subtitlesJson: String? = if (downloadSubtitles) {
                val episodeSubtitles = episode?.subtitles
                if (episodeSubtitles != null && episodeSubtitles.isNotEmpty()) {
                    // The episode's own subtitles win; an empty language becomes "Subtitle", and
                    // when two subtitles share a key only the last url is kept.
                    Gson().toJson(episodeSubtitles.associate { (if (it.lang.isEmpty()) "Subtitle" else it.lang) to it.url })
                } else if (isSelected && !streamSubtitles.isNullOrEmpty()) {
                    // Stream subtitles are used only for the entry open in the player.
                    Gson().toJson(streamSubtitles.associate { (if (it.label.isEmpty()) "Subtitle" else it.label) to it.url })
                } else {
                    null
                }
            } else {
                null
            }

            // The selected entry prefers the url from resolveErrorMessage for the current stream
            // and falls back to the episode's own url.
            val videoUrl = if (isSelected) {
                PlayerTrackDialogs.resolveErrorMessage(currentStream) ?: episode?.videoUrl
            } else {
                episode?.videoUrl
            }

            // episodeId comes from the resolved episode, so it is null when no episode matched,
            // even if the entry carried an id.
            val item = DownloadItem(
                pendingId,
                bookTitle ?: "",
                entry.title,
                bookCoverUrl ?: "Auto",
                "Menunggu...",
                0,
                posterUrl,
                bookId,
                seasonTitle ?: "",
                episodeNum,
                sourceName ?: "",
                subtitlesJson = subtitlesJson,
                localPosterPath = posterPath,
                localEpisodeThumbnailPath = thumbnailPath,
                totalChapters = resolution,
                preferredHeight = bitrate,
                headers = currentStream?.headers,
                episodeThumbnailUrl = thumbnailUrl,
                initialVideoUrl = videoUrl,
                episodeId = episode?.id,
                preferredServerUrl = PlayerTrackDialogs.resolveErrorMessage(currentStream),
                preferredServerFormat = currentStream?.format,
                preferredServerGroupKey = PlayerTrackDialogs.streamGroupKey(currentStream, streamConfig)
            )
            items.add(item)
        }

        // When every entry was skipped, nothing is saved or started; the host only shows its
        // notice.
        if (items.isEmpty()) {
            withContext(Dispatchers.Main) {
                context.showNothingToDownload()
            }
            return
        }

        for (item in items) {
            DownloadManager.pendingItems[item.id] = item
        }
        // Pending items are saved and state refreshed before the host is notified.
        DownloadManager.savePending()
        DownloadManager.refreshState()

        withContext(Dispatchers.Main) {
            context.onDownloadsQueued(items)
        }

        for (item in items) {
            // Downloads start only after every item is in pendingItems and saved.
            DownloadManager.resumeDownload(item.id, false)
        }
    }
}
