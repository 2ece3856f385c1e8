/*
 * Routes player-screen callbacks to PlayerActivity: each PlayerCallback carries a fixed kind code
 * chosen at construction, and invoke casts its single argument to the type that kind expects and
 * then acts on the activity. The kinds cover storing the selected subtitle, applying a subtitle
 * sync offset, switching episode, reacting to a download list, changing the latency mode and
 * choosing a season. Kinds 0 and 3 read the activity's uiController through uiControllerOrNull.
 * Those two branches can therefore run before that controller is set up, and they then skip only
 * their UI work.
 */
package app.player.ui

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Timeline
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.data.repository.DownloadItem
import com.lordedex.app.ui.player.PlayerActivity
import app.player2.LatencyMode
import java.util.Collections
import kotlin.math.abs

// Null while the lateinit uiController has not been set up yet.
private val PlayerActivity.uiControllerOrNull
    get() = try {
        uiController
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

/**
 * The kind value fixes which branch invoke runs on every call. An argument of the wrong type for
 * that kind fails with a cast exception, and the return value is always Unit.
 */
class PlayerCallback(private val activity: PlayerActivity, private val kind: Int) : (Any?) -> Any?
{
    override fun invoke(p1: Any?): Any?
    {
        // Kinds 0 to 4 have their own branches. Every other value, negative ones included, falls
        // to the season branch at the end.
        when (kind) {
            0 -> {
                val audio = (p1 as String?)
                // A null argument is stored as the sentinel "__subtitle_disabled__", so this
                // branch never leaves null in selectedSubtitle.
                activity.selectedSubtitle = audio ?: "__subtitle_disabled__"
                // A nonzero subtitleSyncMs is reset to 0 together with its label, and progress
                // is reported as 0. A missing controller skips only the UI
                // part. A zero value skips all of it.
                if (activity.subtitleSyncMs != 0) {
                    activity.subtitleSyncMs = 0
                    val controller = activity.uiControllerOrNull
                    if (controller != null) {
                        controller.subtitleSyncValue = 0
                        controller.updateSyncLabel(0)
                        if (controller.subtitleSyncVisible) {
                            controller.updateSubtitleCue()
                        }
                    }
                    activity.applySubtitleSync(0)
                }
            }

            1 -> {
                val ss = p1 as Int
                activity.applySubtitleSync(ss)
            }

            2 -> {
                val episode = p1 as UnifiedEpisode
                activity.saveProgress()
                activity.switchAnimePlaybackItem(episode)
            }
            3 -> {
                val progresses = p1 as List<DownloadItem>
                // Played markers are refreshed only when a book is open. With an empty bookId this
                // part is skipped, but the queue scan below still runs and then matches only
                // downloads whose bookId is also empty.
                if (activity.bookId.isNotEmpty()) {
                    val downloadsForThisBook = progresses.filter {
                        it.bookId == activity.bookId && it.status == "Selesai"
                    }
                    val controller = activity.uiControllerOrNull
                    if (controller != null) {
                        // Example: finished downloads with episodeId "a", null and "" give
                        // playedIds {"a", ""}, and playedNums holds the chapterNum of the last
                        // two. This happens because mapNotNull keeps empty strings, while the
                        // filter below treats them like null.
                        val playedIds = downloadsForThisBook
                            .mapNotNull { it.episodeId }
                            .toSet()
                        val playedNums = downloadsForThisBook
                            .filter { it.episodeId.isNullOrEmpty() }
                            .map(DownloadItem::chapterNum)
                        val episodeAdapter = activity.uiController.episodeAdapter
                        episodeAdapter.playedIds = playedIds.toSet()
                        episodeAdapter.playedNumbers = playedNums.toSet()
                        // notifyDataSetChanged rebinds all rows, since the played state of any row
                        // may have changed.
                        episodeAdapter.notifyDataSetChanged()
                    }
                }
                // Only queued items after the current one are examined, so the item now playing is
                // never swapped out here.
                val activePlayer = activity.playerManager.player
                if (activePlayer != null) {
                    val currentIndex = activePlayer.currentMediaItemIndex
                    val windowCount = activePlayer.currentTimeline.windowCount
                    for (idx in (currentIndex + 1) until windowCount) {
                        val item = activePlayer.getMediaItemAt(idx)
                        val itemTag = item.localConfiguration?.tag
                        // The tag may be a PreloadedPlaybackTag that wraps the value in payload,
                        // or it may be the value itself. The item is skipped if the value is not
                        // an Int, or if no finished download for this book has the same
                        // chapterNum.
                        val mediaId = ((itemTag as? PreloadedPlaybackTag)?.payload ?: itemTag) as? Int ?: continue
                        val downloadedEp = progresses.find { dl ->
                            dl.bookId == activity.bookId && dl.chapterNum == mediaId && dl.status == "Selesai"
                        } ?: continue

                        val existingSubtitles = item.localConfiguration?.subtitleConfigurations
                        val hasOnlineSubtitles = !existingSubtitles.isNullOrEmpty()
                        // Items that already carry subtitle configurations are left entirely as
                        // they are, including their source.
                        if (!hasOnlineSubtitles) {
                            val subs = mutableListOf<app.player2.PlayerSubtitle>()
                            if (!downloadedEp.subtitlesJson.isNullOrEmpty()) {
                                try
                                {
                                    // subtitlesJson is read as a label-to-path map. If parsing
                                    // throws, the exception is dropped and any entries added
                                    // before it stay in subs.
                                    val json: Map<String, String> = activity.gson.fromJson(
                                        downloadedEp.subtitlesJson,
                                        activity.subtitleMapType,
                                    )
                                    for (entry in json.entries) {
                                        val (label, path) = entry.toPair()
                                        subs.add(
                                            app.player2.PlayerSubtitle(
                                                url = path,
                                                label = label,
                                                language = "id",
                                                originalUrl = path,
                                            ),
                                        )
                                    }
                                } catch (e: Exception) {}
                            }
                            // The single subtitlePath is used only when the map gave no entries,
                            // so it never adds a second track alongside them.
                            if (subs.isEmpty() && !downloadedEp.subtitlePath.isNullOrEmpty()) {
                                subs.add(
                                    app.player2.PlayerSubtitle(
                                        url = downloadedEp.subtitlePath,
                                        label = "Indonesia",
                                        language = "id",
                                        originalUrl = downloadedEp.subtitlePath,
                                    ),
                                )
                            }

                            // Without a result from findExoDownload, the item keeps its current
                            // source even though subtitles were collected. With a result, the
                            // stream keys of its request go to buildMediaSource as cacheFactory.
                            val dl = h6.DownloadManager.findExoDownload(downloadedEp.id)
                            var cacheFactory = dl?.request?.streamKeys
                            if (dl != null) {
                                // Swap the queued item for its offline source.
                                val manager = activity.playerManager
                                val queuePlayer = manager.player
                                // The player and the index are checked again against the live
                                // timeline before the queue is edited. A failed check moves on to
                                // the next item.
                                if (queuePlayer == null || idx < 0 || idx >= queuePlayer.currentTimeline.windowCount) {
                                    continue
                                }
                                val offlineSource = manager.buildMediaSource(
                                    downloadedEp.id,
                                    subs,
                                    mediaId,
                                    cacheFactory,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    false,
                                    null,
                                )
                                // Removing one item and inserting one at the same index keeps the
                                // window count unchanged, so the loop bound read before the loop
                                // still holds.
                                queuePlayer.removeMediaItems(idx, idx + 1)
                                queuePlayer.prepare()
                                queuePlayer.addMediaSources(idx, Collections.singletonList(offlineSource))
                            }
                        }
                    }
                }
            }
            4 -> {
                val newProfile = p1 as LatencyMode

                // Nothing here runs unless the activity reports playback. In that case
                // bufferProfile is not updated either.
                if (activity.isPlaying()) {

                    val manager = activity.playerManager
                    manager.bufferProfile = newProfile
                    val player = manager.player

                    if (player != null) {

                        // Position, play state and duration are read before any seek. If reading
                        // the duration throws, it falls back to C.TIME_UNSET.
                        val wasPlaying = player.isPlaying
                        val currentPosition = player.currentPosition
                        val currentDuration = runCatching { player.duration }
                            .getOrDefault(C.TIME_UNSET)

                        // Ordinal 0 follows the stream's live target offset, ordinal 1 uses a fixed one.
                        val offsetMs = when (newProfile.ordinal) {

                            0 -> {
                                val livePlayer = manager.player
                                if (livePlayer != null) {
                                    val timeline = livePlayer.currentTimeline

                                    // The window is read for the current index only when the
                                    // timeline is non-empty and the index is set. A getWindow call
                                    // that throws yields null.
                                    val windowOffset = if (!timeline.isEmpty && livePlayer.currentMediaItemIndex != C.INDEX_UNSET) {
                                        val window = runCatching {
                                            timeline.getWindow(livePlayer.currentMediaItemIndex, Timeline.Window())
                                        }.getOrNull()

                                        window?.mediaItem?.liveConfiguration?.targetOffsetMs
                                            ?.takeIf { it != C.TIME_UNSET && it > 0L }
                                    } else {
                                        null
                                    }

                                    // Order of preference is the window value, then the value from
                                    // the current item's live configuration, then 18 000 ms. Unset or non-positive values fall
                                    // through.
                                    windowOffset
                                        ?: livePlayer.currentMediaItem
                                            ?.liveConfiguration
                                            ?.targetOffsetMs
                                            ?.takeIf { it != C.TIME_UNSET && it > 0L }
                                        ?: 18_000L
                                } else {
                                    18_000L
                                }
                            }

                            1 -> 6_000L

                            else -> throw NoWhenBranchMatchedException()
                        }

                        // A live offset counts only when it is set and positive. Otherwise the
                        // branch below works from the duration.
                        val currentLiveOffset = player.currentLiveOffset.takeIf { liveOffset ->
                            liveOffset != C.TIME_UNSET && liveOffset > 0L
                        }

                        val targetPosition = when {

                            currentLiveOffset != null -> {

                                // Example: live offset 20 000 and offsetMs 6 000 give liveTarget
                                // 14 000. With LIVE_EDGE and position 15 000 the target stays 15
                                // 000, so no seek follows. With position 10 000, or with another
                                // mode, the target is 14 000.
                                val liveTarget = (currentLiveOffset - offsetMs)
                                    .coerceIn(0L, currentLiveOffset)

                                if (newProfile == LatencyMode.LIVE_EDGE && currentPosition >= liveTarget) {
                                    currentPosition.coerceAtMost(
                                        currentLiveOffset,
                                    )
                                } else {
                                    liveTarget
                                }
                            }

                            // Example: duration 60 000 and offsetMs 6 000 give 54 000. Negative
                            // results become 0.
                            currentDuration != C.TIME_UNSET &&
                                    currentDuration > 0L -> {

                                (currentDuration - offsetMs)
                                    .coerceAtLeast(0L)
                            }

                            else -> null
                        }

                        // The player seeks only for a jump larger than 750 ms, so smaller
                        // differences leave playback untouched. A null target only logs.
                        if (
                            targetPosition != null &&
                            abs(targetPosition - currentPosition) > 750
                        ) {
                            player.seekTo(targetPosition)
                        } else if (targetPosition == null) {
                            Log.d(
                                "PlayerActivity",
                                "Live latency mode updated for current session; live position unavailable",
                            )
                        }

                        // The play state read earlier decides whether play() is called after the
                        // possible seek. A paused player is not resumed.
                        if (wasPlaying) {
                            player.play()
                        }
                    }
                }
            }
            else -> {
                // The Int indexes seasons both for the label and for the episode list handed to
                // the adapter, and it is also stored as seasonIndex.
                val audio = p1 as Int
                activity.seasonIndex = audio
                activity.binding.seasonLabel.text = activity.seasons.get(audio).name
                activity.uiController.episodeAdapter.updateEpisodes(activity.seasons.get(audio).episodes)
            }
        }
        return Unit
    }
}
