/*
 * Bridges Media3 player callbacks to the PlayerActivity that owns this listener. It reads and
 * writes the activity's playback fields, such as the current URL, MIME type, headers, DRM config,
 * stream list and index, episode and season indices, and quality and subtitle choices. State
 * changes drive the loading indicators and quality application, and at the end of playback they
 * can move on to the next episode. Errors either fail over to another stream or pick a user-facing
 * message from the text of the exception chain. Track changes refresh the audio and subtitle
 * controls and reapply quality, and item transitions rebuild the source fields from the item's tag
 * before updating episode, season, poster and quality label.
 */
package app.player.ui

import android.os.Build
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import app.playback.PlaybackCache
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.ui.player.PlayerActivity
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.launch
import app.auth.UrlEncoder
import app.auth.canExtract
import app.player2.PlayerSubtitle
import app.player2.VideoPlayerManager as PlayerManager
import app.player2.buildDrmConfig
import app.player2.PlayerSubtitle as PlaylistItem

@UnstableApi

// The first commit's names of the player and activity members used here.
private fun app.player2.VideoPlayerManager.isComplex(): Boolean = hasAssSubtitleTrack()
/**
 * Returns a nullable label. A null result makes onTracksChanged fall back to restoring the saved
 * subtitle key instead of recording the player's label.
 */
private fun app.player2.VideoPlayerManager.currentSubtitleLabel(): String? = getSubtitleLabel()
/**
 * Accepts a possibly null stream. Both the error fallback and the Int-tag transition use it, and
 * its nullable result is read for audioUrl or handed to attemptDownloadedStream.
 */
private fun PlayerActivity.Companion.parseHlsStreamInfo(stream: com.lordedex.app.data.model.UnifiedStream?) = splitStreamUrls(stream)

/**
 * Keeps no state of its own. Every handler reads and writes fields on the activity and reaches the
 * player through activity.playerManager, so results depend on what other activity code has already
 * set.
 */
class PlayerEventListener(private val activity: PlayerActivity) : Player.Listener {

    // Logs the new state, then updates loading UI and quality for READY and BUFFERING. On ENDED it
    // saves progress, drops the finished URL from PlaybackCache and may advance to the next
    // episode.
    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateText = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> playbackState.toString()
        }
        // Both values fall back when no player exists yet: 0 ms buffered, and C.TIME_UNSET for the
        // live offset, which Media3 also reports for non-live media.
        val bufferedMs = activity.playerManager.player?.totalBufferedDuration ?: 0L
        val liveOffsetMs = activity.playerManager.player?.currentLiveOffset ?: C.TIME_UNSET
        Log.d(
            "PlayerDebug",
            "Playback state=$stateText playWhenReady=${activity.playerManager.player?.playWhenReady} " +
                "buffered=${bufferedMs}ms liveOffset=${liveOffsetMs}ms " +
                "url=${activity.currentSourceUrl ?: ""}"
        )
        when (playbackState) {
            // ENDED shares the indicator hiding with READY but skips the quality work below.
            Player.STATE_READY, Player.STATE_ENDED -> {
                // While isLoadingSource is true the indicators stay up. Only a ready or ended
                // state outside a source load hides them here.
                if (!activity.isLoadingSource) {
                    activity.hideLoadingIndicators()
                }
                if (playbackState == Player.STATE_READY) {
                    activity.clearPlaybackProgress()
                    activity.isPlaybackReady = true
                    val qualities = activity.getQualityOptions()
                    // For HLS sources the list is kept in pendingQualities so onTracksChanged can
                    // reapply it, while other sources apply the preferred quality directly. An
                    // empty list skips both.
                    if (activity.hlsUrl != null && qualities.isNotEmpty()) {
                        activity.pendingQualities = qualities
                        activity.applyPendingQuality(qualities)
                    } else if (qualities.isNotEmpty()) {
                        activity.applyPreferredQuality(qualities)
                    }
                    // Unlike the calls above, this and the label refresh run even when qualities
                    // is empty.
                    activity.relaxTrackConstraints(qualities)
                    activity.refreshQualityLabel()
                }
            }
            Player.STATE_BUFFERING -> {
                if (!activity.isLoadingSource) {
                    activity.showStatusResource(R.string.player_loading_video)
                }
                // Cleared on every buffering event, including rebuffering mid-playback, and set
                // again on the next READY.
                activity.isPlaybackReady = false
            }
            else -> Unit
        }
        if (playbackState == Player.STATE_ENDED) {
            // Progress is saved first, so the finished position is stored even when no next
            // episode follows.
            activity.saveProgress()
            // The URL comes from the player's current item rather than activity.currentSourceUrl.
            // When no item or local configuration exists it is null and nothing is removed.
            val currentUrl = activity.playerManager.player?.currentMediaItem?.localConfiguration?.uri?.toString()
            if (currentUrl != null) {
                PlaybackCache.removeCachedUrl(activity, currentUrl)
            }
            // Move on to the adjacent episode once the player has no next item of its own.
            if (activity.bookId.isNotEmpty() && activity.uiController.isAutoNextEnabled()) {
                val player = activity.playerManager.player
                if (player != null) {
                    val timeline = player.currentTimeline
                    // REPEAT_MODE_ONE is treated as OFF so a repeating item does not count as its
                    // own next item. Example: with three items and current index 2, OFF or ONE
                    // gives C.INDEX_UNSET and triggers the episode jump. REPEAT_MODE_ALL wraps to
                    // index 0, so the playlist continues and no jump happens. An empty timeline
                    // counts as having no next item.
                    val nextWindow = if (timeline.isEmpty) C.INDEX_UNSET
                    else timeline.getNextWindowIndex(
                        player.currentMediaItemIndex,
                        if (player.repeatMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else player.repeatMode,
                        player.shuffleModeEnabled
                    )
                    if (nextWindow == C.INDEX_UNSET) {
                        // Asks for the following episode. A null result leaves playback ended.
                        val nextTarget = activity.getAdjacentEpisode(1)
                        if (nextTarget != null) {
                            activity.saveProgress()
                            activity.applyPendingTarget(nextTarget)
                        }
                    }
                }
            }
        }
    }

    // Tries the next usable stream first and returns without showing an error if one exists.
    // Otherwise it marks the error state and picks a message by matching the exception chain,
    // checking host resolution, then license requests, then unsupported DRM, then decoders, in
    // that order.
    override fun onPlayerError(error: PlaybackException) {
        Log.e(
            "PlayerDebug",
            "Playback error for url=${activity.currentSourceUrl ?: ""} code=${error.errorCodeName} message=${error.message}",
            error
        )
        val streams = activity.streams
        // Chooses from the current index and stream list. A null result means no candidate
        // remains, and the error path below runs.
        val nextIndex = activity.pickStreamIndex(activity.selectedStreamIndex, streams)
        if (streams.isNotEmpty() && nextIndex != null) {
            activity.selectedStreamIndex = nextIndex
            val candidate = streams[nextIndex]
            activity.showMessage(R.string.player_server_retry_next)
            // Captured before the switch so the new stream resumes where the failed one stopped;
            // it is 0 when no player exists.
            val resumePosition = activity.playerManager.player?.currentPosition ?: 0L
            val subtitles = activity.buildExternalSubtitles()
            // Passed on as the episode object or, when none is set, as the numeric index.
            val episode = activity.currentEpisode ?: activity.currentEpisodeIndex
            // Streams an extractor can handle go through native extraction, with "Auto" as the
            // quality when the stream has none. All others are split into HLS parts and tried
            // through attemptDownloadedStream.
            if (candidate.canExtract(activity.extractorManager)) {
                val streamUrl = candidate.url ?: ""
                val streamHeaders = candidate.headers
                val quality = candidate.quality ?: "Auto"
                activity.startNativeExtraction(streamUrl, streamHeaders, resumePosition, quality, subtitles, episode)
            } else {
                val info = PlayerActivity.parseHlsStreamInfo(candidate)
                // Runs on the activity's lifecycle scope, so it is cancelled with the activity,
                // and this handler returns before the attempt finishes.
                activity.lifecycleScope.launch {
                    activity.attemptDownloadedStream(info, candidate, subtitles, resumePosition, episode)
                }
            }
            // Returning here keeps the error state and retry message off while a fallback stream
            // is tried.
            return
        }
        activity.setErrorState(true)
        val detail = PlayerActivity.describeThrowable(error)
        // The error itself followed by its chain of causes.
        val causes = sequence<Throwable> {
            var current: Throwable? = error
            while (current != null) {
                yield(current)
                current = current.cause
            }
        }
        // A host-resolution failure is detected either by an UnknownHostException anywhere in the
        // cause chain or by its typical text in the description. When a DRM config is present the
        // message blames the license server; otherwise it blames the connection.
        val message = if (causes.any { it is UnknownHostException } ||
            listOf(
                "UnknownHostException",
                "Unable to resolve host",
                "No address associated with hostname",
                "ENOTFOUND"
            ).any { detail.contains(it, ignoreCase = true) }
        ) {
            if (activity.drmConfig != null) {
                "Server lisensi DRM dari penyedia sedang tidak tersedia, jadi channel ini belum bisa diputar sekarang. Coba lagi beberapa saat lagi."
            } else {
                "Gagal memuat video. Periksa koneksi internet."
            }
        } else {
            // Only reached when no host-resolution match was found, so a DNS failure during a
            // license request still gets the network message above.
            val licenseDetail = PlayerActivity.describeThrowable(error)
            if (listOf(
                    "MediaDrmCallbackException",
                    "executeKeyRequest",
                    "DRM request failed",
                    "License server returned"
                ).any { licenseDetail.contains(it, ignoreCase = true) }
            ) {
                "Gagal mengambil lisensi DRM dari penyedia untuk channel ini. Coba lagi beberapa saat lagi."
            } else {
                val drmDetail = PlayerActivity.describeThrowable(error)
                // These are names of DRM setup failures. When the configured scheme is Widevine,
                // the message also points at the player's Widevine setting.
                if (listOf(
                        "UnsupportedDrmException",
                        "UnsupportedSchemeException",
                        "DummyExoMediaDrm",
                        "MediaDrmException",
                        "Failed to instantiate drm object",
                        "drm provider"
                    ).any { drmDetail.contains(it, ignoreCase = true) }
                ) {
                    if (activity.drmConfig?.scheme == C.WIDEVINE_UUID) {
                        "Video ini tidak bisa diputar di perangkat ini karena sistem keamanan videonya belum didukung. Coba gunakan perangkat lain. Disarankan Android 9+ atau ubah pengaturan Widevine di menu player jika tersedia."
                    } else {
                        "Video ini tidak bisa diputar di perangkat ini karena sistem keamanan videonya belum didukung. Coba gunakan perangkat lain. Disarankan Android 9+."
                    }
                } else {
                    val codecDetail = PlayerActivity.describeThrowable(error)
                    // Matches cover decoder class names, capability errors, and MIME or codec
                    // strings for AVC, AV1, VP9 and HEVC. Example: on SDK 23 with a blank RELEASE,
                    // the version shows as "API 23" and the message asks for API 24 or higher.
                    // From SDK 24 up, only the device decoder is blamed.
                    if (listOf(
                            "MediaCodecVideoRenderer",
                            "MediaCodecVideoDecoderException",
                            "Decoder failed",
                            "NO_EXCEEDS_CAPABILITIES",
                            "codec.profileLevel",
                            "avc1.",
                            "video/avc",
                            "av01.",
                            "video/av01",
                            "vp09",
                            "video/x-vnd.on2.vp9",
                            "h265",
                            "hevc",
                            "hev1",
                            "hvc1"
                        ).any { codecDetail.contains(it, ignoreCase = true) }
                    ) {
                        val sdk = Build.VERSION.SDK_INT
                        if (sdk < 24) {
                            val version = Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: "API $sdk"
                            "Format video ini tidak didukung di Android $version pada perangkat ini. Minimal gunakan Android 7.0 (Nougat / API 24) atau lebih tinggi untuk memutar video ini."
                        } else {
                            "Format video ini tidak didukung decoder perangkat ini."
                        }
                    } else {
                        "Gagal memuat video. Periksa koneksi internet."
                    }
                }
            }
        }
        // Every path that did not fail over ends here, including unmatched errors, which get the
        // generic connection message.
        activity.showRetryError(message)
    }

    // Forwards each cue batch to the controller, empty batches included. Nothing happens while
    // uiController is null.
    override fun onCues(cueGroup: CueGroup) {
        val cues = cueGroup.cues
        activity.uiController?.let { controller ->
            val isComplex = activity.playerManager.isComplex()
            // Logging is limited to non-empty batches or complex subtitles, but rendering below
            // happens for every batch.
            if (cues.isNotEmpty() || isComplex) {
                Log.d(
                    "PlayerActivity",
                    "onCues: isComplex=$isComplex, cueCount=${cues.size}"
                )
            }
            controller.renderCues(cues, isComplex)
        }
    }

    override fun onEvents(player: Player, events: Player.Events) {
    }

    // Runs whenever the track set changes. It refreshes the audio and subtitle controls, logs the
    // chosen video format, and reapplies pending and preferred quality. It then records or
    // restores the subtitle selection, returning early once a selection is known.
    override fun onTracksChanged(tracks: Tracks) {
        activity.uiController?.let { controller ->
            val isSubtitleComplex = activity.playerManager.isComplex()
            // An empty cue list is rendered first, so the renderer starts from no cues for the new
            // track set.
            controller.renderCues(emptyList(), isSubtitleComplex)
            // The audio button appears only with at least two audio tracks. With one or none it is
            // GONE.
            val audioVisibility = if (activity.playerManager.getAudioTracks().size > 1) View.VISIBLE else View.GONE
            // TV layouts use their own audio button and rebuild the focus order after its
            // visibility is set.
            if (controller.isTv) {
                controller.binding.btnTvAudio.visibility = audioVisibility
                controller.updateFocusOrder(true)
            } else {
                controller.audioTrackButton?.visibility = audioVisibility
            }
            val currentPlayer = activity.playerManager.player
            // Syncs the controller's subtitle choice with the text track the player has selected.
            // Null is passed when no player exists.
            controller.selectSubtitleTrack(
                currentPlayer?.let { PlayerManager.getSelectedTextTrackId(it) }
            )
        }
        val player = activity.playerManager.player
        // Prefer the active video format, else the first selected track of a selected video group.
        val selectedVideo: String? = if (player != null) {
            // videoFormat is null until a video format is in use, so the track groups are searched
            // instead.
            val videoFormat = player.videoFormat
            if (videoFormat != null) {
                PlayerManager.describeFormat(videoFormat)
            } else {
                player.currentTracks.groups
                    .filter { group -> group.type == C.TRACK_TYPE_VIDEO }
                    .filter { group -> group.isSelected }
                    .firstNotNullOfOrNull { group ->
                        (0 until group.length).firstOrNull { index -> group.isTrackSelected(index) }
                            ?.let { index -> PlayerManager.describeFormat(group.getTrackFormat(index)) }
                    }
            }
        } else null
        if (selectedVideo != null) {
            Log.d(
                "PlayerDebug",
                "Selected video track: $selectedVideo, hasOverride=${activity.playerManager.hasVideoTrackOverride()}, " +
                    "isAdaptive=${PlayerActivity.isAdaptiveSource(activity.currentSourceUrl, activity.currentMimeType)}, " +
                    "isLiveAdaptive=${activity.isLiveAdaptive(activity.currentSourceUrl, activity.drmConfig, activity.currentMimeType)}, " +
                    "hlsUrl=${activity.hlsUrl != null}, url=${activity.currentSourceUrl ?: ""}"
            )
        }
        val qualities = activity.playerManager.getVideoQualities()
        val playerManager = activity.playerManager
        val groupsPlayer = playerManager.player
        // Stays "none" when there is no player or no video group, since an empty join is blank.
        // Two groups would read like g0(selected=true)[...] g1(selected=false)[...].
        var groupsDescription = "none"
        if (groupsPlayer != null) {
            val described = groupsPlayer.currentTracks.groups
                .filter { group -> group.type == C.TRACK_TYPE_VIDEO }
                .mapIndexed { index, group ->
                    val trackList = (0 until group.length).joinToString(",") { trackIndex ->
                        PlayerManager.describeFormat(group.getTrackFormat(trackIndex))
                    }
                    "g$index(selected=${group.isSelected})[$trackList]"
                }
                .joinToString(" ")
            if (described.isNotBlank()) {
                groupsDescription = described
            }
        }
        Log.d("PlayerDebug", "Video qualities=$qualities groups=$groupsDescription")
        // While playing, any pending selection is dropped. When not playing, the progress display
        // is cleared instead.
        if (activity.isPlaying()) {
            activity.pendingSelection = null
        } else {
            activity.clearPlaybackProgress()
        }
        // HLS qualities are stored only the first time they appear. After that, the stored list is
        // reapplied on each track change, even if the player now reports a different list.
        if (activity.hlsUrl != null && activity.pendingQualities.isEmpty() && qualities.isNotEmpty()) {
            activity.pendingQualities = qualities
            activity.applyPendingQuality(qualities)
        } else if (activity.pendingQualities.isNotEmpty()) {
            activity.applyPendingQuality(activity.pendingQualities)
        }
        // Preferred quality and constraint relaxing run on every track change that reports
        // qualities. The label is also forced visible when only one quality exists.
        if (qualities.isNotEmpty()) {
            activity.applyPreferredQuality(qualities)
            activity.relaxTrackConstraints(qualities)
            if (activity.uiController != null && activity.hasSingleQuality()) {
                activity.uiController.setQualityLabelVisible(true)
            }
            activity.refreshQualityLabel()
        }

        // A label reported by the player wins: it is saved as the selection and restoring is
        // skipped.
        val currentLabel = activity.playerManager.currentSubtitleLabel()
        if (currentLabel != null) {
            activity.selectedSubtitle = currentLabel
            return
        }

        val subtitleKey = activity.selectedSubtitle
        // The saved key and each entry's label and language all go through normalizeKey, so a key
        // saved from a label can match an entry by language and the reverse.
        val currentKey = PlayerActivity.normalizeKey(subtitleKey)
        // Blank keys and the disabled marker are not restored, which leaves subtitles as they are.
        if (subtitleKey != null && subtitleKey.isNotBlank() && subtitleKey != "__subtitle_disabled__") {
            val matchIndex = activity.playlistCache.indexOfFirst { item ->
                PlayerActivity.normalizeKey(item.label) == currentKey || PlayerActivity.normalizeKey(item.language) == currentKey
            }
            // The index match in playlistCache is tried first. If no entry matches or selection by
            // index fails, selection by the raw saved label is tried, and a failure there is
            // silent.
            if (matchIndex >= 0 && activity.playerManager.selectSubtitleByIndex(matchIndex)) {
                Log.d("PlayerActivity", "Restored subtitle selection: $subtitleKey")
                return
            }
            if (activity.playerManager.selectSubtitleByLabel(subtitleKey)) {
                Log.d("PlayerActivity", "Restored subtitle selection: $subtitleKey")
            }
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val downloadCache = activity.downloadCache
        val streamCache = activity.streamCache
        // Read before currentSourceUrl is overwritten, so its PlaybackCache entry can be dropped
        // and a URL change detected.
        val previousSourceUrl = activity.currentSourceUrl
        if (previousSourceUrl != null) {
            PlaybackCache.removeCachedUrl(activity, previousSourceUrl)
        }
        activity.currentSourceUrl = mediaItem?.localConfiguration?.uri?.toString()
        activity.currentMimeType = mediaItem?.localConfiguration?.mimeType
        // The quality's source URL is reset only when the URL actually changed. Re-entering the
        // same item keeps it.
        if (previousSourceUrl != activity.currentSourceUrl) {
            activity.qualitySourceUrl = null
        }
        // Adaptive sources reset playback. A non-adaptive item is loaded through loadSource unless
        // its URL equals hlsUrl. The flag passed to loadSource is true for every reason except an
        // automatic transition.
        val currentHasAutoPlay = PlayerActivity.isAdaptiveSource(activity.currentSourceUrl, activity.currentMimeType)
        if (currentHasAutoPlay) {
            activity.resetPlayback()
        } else if (activity.currentSourceUrl != activity.hlsUrl) {
            val isAutoTransition = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
            activity.loadSource(activity.currentSourceUrl, activity.requestHeaders, !isAutoTransition, activity.currentMimeType)
        }

        // The tag is either a PreloadedPlaybackTag carrying a payload plus quality, headers, audio
        // URL and DRM config, or the payload itself. tagData holds the payload in both cases.
        val preloadedTag = mediaItem?.localConfiguration?.tag
        val tagData = (preloadedTag as? PreloadedPlaybackTag)?.payload ?: preloadedTag
        var tagQuality = (preloadedTag as? PreloadedPlaybackTag)?.hlsQuality
        // A null payload keeps the previous currentItemTag.
        activity.currentItemTag = tagData ?: activity.currentItemTag
        // Headers come from the tag, else from the non-blank string extras of the request metadata.
        val tagHeaders = (preloadedTag as? PreloadedPlaybackTag)?.headers ?: mediaItem?.requestMetadata?.extras
            ?.takeIf { !it.isEmpty() }
            ?.let { extras ->
                extras.keySet()
                    .mapNotNull { key ->
                        val value = extras.getString(key)
                        // Null or blank values are dropped. Example: extras {Referer=a, Cookie="
                        // "} give {Referer=a}. If nothing survives, the previous requestHeaders
                        // are kept.
                        if (value != null && value.isNotBlank()) key to value else null
                    }
                    .toMap()
            }
            ?.takeIf { it.isNotEmpty() }
            ?: activity.requestHeaders
        activity.requestHeaders = tagHeaders
        activity.audioUrl = (preloadedTag as? PreloadedPlaybackTag)?.audioUrl
        // Unlike headers, audioUrl and drmConfig become null for items without a
        // PreloadedPlaybackTag. The Int path below may fill them again from the selected stream.
        activity.drmConfig = (preloadedTag as? PreloadedPlaybackTag)?.drmConfig

        if (tagData is UnifiedEpisode) {
            // Stops after the source fields above were updated but before any episode or UI state
            // changes.
            if (tagData.id.startsWith("missing_", ignoreCase = true)) {
                return
            }
            val targetIndex = tagData.number
            // The same number counts as a new episode only when it lies in another season. With no
            // seasons, or when the episode is found in the current season index, the transition is
            // ignored.
            if (targetIndex == activity.currentEpisodeIndex) {
                if (activity.seasons.isEmpty()) {
                    return
                }
                val currentSeasonIndex = activity.seasons.indexOfFirst { season ->
                    season.episodes.any { episode -> episode.id == tagData.id }
                }
                if (currentSeasonIndex == activity.seasonIndex) {
                    return
                }
            }
            activity.currentEpisodeIndex = targetIndex
            activity.currentEpisode = tagData
            // Selected before any season switch, and selected again below after the adapter's list
            // is replaced.
            activity.uiController.episodeAdapter.setSelectedEpisode(tagData)
            activity.episodes.firstOrNull { episode ->
                episode.id == tagData.id
            }
            // An episode found in no season gives -1 and leaves the season, label and adapter list
            // unchanged.
            if (activity.seasons.isNotEmpty()) {
                val seasonIndex = activity.seasons.indexOfFirst { season ->
                    season.episodes.any { episode -> episode.id == tagData.id }
                }
                if (seasonIndex != -1 && seasonIndex != activity.seasonIndex) {
                    activity.seasonIndex = seasonIndex
                    activity.binding.seasonLabel.text = activity.seasons[seasonIndex].name
                    activity.uiController.episodeAdapter.updateEpisodes(activity.seasons[seasonIndex].episodes)
                    activity.uiController.episodeAdapter.setSelectedEpisode(tagData)
                }
            }
            val providerKey = activity.providerName.lowercase(Locale.ROOT)
            // The provider name is lowercased with Locale.ROOT, and the refresh runs on the
            // lifecycle scope. The rest of this handler does not wait for it.
            activity.lifecycleScope.launch {
                activity.refreshEpisodeSource(providerKey, tagData, preloadedTag as? PreloadedPlaybackTag)
            }
            val thumbnailUrl = tagData.thumbnailUrl
            if (!thumbnailUrl.isNullOrBlank()) {
                activity.posterUrl = thumbnailUrl
            }
            activity.showPoster(null)
            val isDownloaded = activity.findDownloadForEpisode(tagData) != null
            // When the tag had no quality, lookups run in this order: streamCache by the current
            // URL, downloadCache by episode id, then qualityFromMediaItem. The first non-null
            // result wins.
            if (tagQuality == null) {
                tagQuality = activity.currentSourceUrl?.let { streamCache.remove(it) }
                    ?: downloadCache.remove(tagData.id)
                    ?: activity.qualityFromMediaItem(mediaItem, activity.currentSourceUrl)
            }
            // A downloaded episode is labelled Offline whatever its quality. Otherwise a quality
            // of 720 becomes "720p", and no quality gives "Auto".
            if (isDownloaded) {
                activity.setQualityLabel("Offline")
            } else if (tagQuality != null) {
                activity.setQualityLabel("${tagQuality}p")
            } else {
                activity.setQualityLabel("Auto")
            }
            // After an automatic transition the label is refreshed again through the player view's
            // queue, after this callback returns, and may replace the value set above.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                activity.binding.playerView.post { activity.refreshQualityLabel() }
            }
            activity.updateHeaderTitle(tagData.displayLabel, tagData.title, activity.currentEpisodeIndex, activity.episodeCount)
            UiDelayedAction(activity, 2).run()
            // isPaused is cleared and progress saved only after the episode fields point at the
            // new episode.
            activity.isPaused = false
            activity.saveProgress()
            return
        }

        // An Int payload is an episode number resolved locally. When no episode matches, the
        // number is still recorded, but adapter, season, poster and episode subtitles are skipped.
        if (tagData is Int) {
            val targetEpisode = tagData
            val localTarget = activity.findEpisodeByNumber(targetEpisode)
            // Ignored only when both the number and the resolved id match the current ones. With
            // no local episode and no current episode, both ids are null, so the same number is
            // ignored.
            if (targetEpisode == activity.currentEpisodeIndex && localTarget?.id == activity.currentEpisode?.id) {
                return
            }
            activity.currentEpisodeIndex = targetEpisode
            activity.currentEpisode = localTarget
            localTarget?.let { activity.uiController.episodeAdapter.setSelectedEpisode(it) }
            if (localTarget != null && activity.seasons.isNotEmpty()) {
                val seasonIndex = activity.seasons.indexOfFirst { season ->
                    season.episodes.any { episode -> episode.id == localTarget.id }
                }
                if (seasonIndex != -1 && seasonIndex != activity.seasonIndex) {
                    activity.seasonIndex = seasonIndex
                    activity.binding.seasonLabel.text = activity.seasons[seasonIndex].name
                    activity.uiController.episodeAdapter.updateEpisodes(activity.seasons[seasonIndex].episodes)
                    activity.uiController.episodeAdapter.setSelectedEpisode(localTarget)
                }
            }
            val cachedSource = activity.getCachedSource(localTarget)
            // The stream list is replaced from the cached source, so the record of attempted
            // streams is cleared and the index is chosen again.
            activity.attemptedStreams.clear()
            activity.streams = cachedSource?.streams ?: emptyList()
            // Uses the index of the fallbackStreamUrl choice in the list, else 0. Example: with
            // three streams where the fallback is the second, the index is 1. A fallback not in
            // the list, or none, gives 0.
            activity.selectedStreamIndex = if (activity.streams.isNotEmpty()) {
                activity.fallbackStreamUrl(activity.streams)?.let { stream ->
                    activity.streams.indexOf(stream).let { idx ->
                        if (idx >= 0) idx else 0
                    }
                } ?: 0
            } else 0
            // Without a PreloadedPlaybackTag, the headers, audio URL and DRM config come from the
            // selected stream. A stream without headers keeps the current headers, and a null
            // stream leaves drmConfig null.
            if (preloadedTag !is PreloadedPlaybackTag) {
                val allStreams = activity.streams
                val target = allStreams.getOrNull(activity.selectedStreamIndex) ?: activity.fallbackStreamUrl(allStreams)
                val nextInfo = PlayerActivity.parseHlsStreamInfo(target)
                activity.requestHeaders = target?.headers ?: activity.requestHeaders
                activity.audioUrl = nextInfo?.audioUrl
                activity.drmConfig = target?.buildDrmConfig(activity.preferenceManager.getWidevineL3Mode())
            }
            // Episode subtitles are URL-encoded and listed first, then the cached source's
            // subtitles unchanged. This order is what onTracksChanged indexes when it passes a
            // match to selectSubtitleByIndex.
            val subtitleOptions = mutableListOf<PlaylistItem>()
            localTarget?.subtitles?.forEach { subtitle ->
                val encodedUrl = UrlEncoder.encodeUrl(subtitle.url)
                subtitleOptions.add(
                    PlaylistItem(
                        url = encodedUrl,
                        label = subtitle.lang,
                        language = PlayerActivity.normalizeLanguage(subtitle.lang),
                        originalUrl = encodedUrl
                    )
                )
            }
            cachedSource?.subtitles?.forEach { subtitle ->
                subtitleOptions.add(
                    PlaylistItem(
                        url = subtitle.url,
                        label = subtitle.lang,
                        language = PlayerActivity.normalizeLanguage(subtitle.lang),
                        originalUrl = subtitle.url
                    )
                )
            }
            activity.playlistCache = subtitleOptions
            if (localTarget != null) {
                val thumbnailUrl = localTarget.thumbnailUrl
                if (!thumbnailUrl.isNullOrBlank()) {
                    activity.posterUrl = thumbnailUrl
                }
                activity.showPoster(null)
            }
            val isDownloaded = localTarget?.let { activity.findDownloadForEpisode(it) != null } ?: false
            // Uses the same order as the episode path with one extra step: after downloadCache,
            // episodeNumberCache is tried by episode number.
            if (tagQuality == null) {
                tagQuality = activity.currentSourceUrl?.let { streamCache.remove(it) }
                    ?: localTarget?.id?.let { downloadCache.remove(it) }
                    ?: activity.episodeNumberCache.remove(tagData)
                    ?: activity.qualityFromMediaItem(mediaItem, activity.currentSourceUrl)
            }
            if (isDownloaded) {
                activity.setQualityLabel("Offline")
            } else if (tagQuality != null) {
                activity.setQualityLabel("${tagQuality}p")
            } else {
                activity.setQualityLabel("Auto")
            }
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                activity.binding.playerView.post { activity.refreshQualityLabel() }
            }
            activity.updateHeaderTitle(localTarget?.displayLabel, localTarget?.title, activity.currentEpisodeIndex, activity.episodeCount)
            UiDelayedAction(activity, 2).run()
            activity.isPaused = false
            activity.saveProgress()
        }
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
    }

    // The label refresh is posted to the player view, so it runs after this callback returns.
    // Nothing happens without a uiController.
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (activity.uiController != null) {
            activity.binding.playerView.post { activity.refreshQualityLabel() }
        }
    }

}
