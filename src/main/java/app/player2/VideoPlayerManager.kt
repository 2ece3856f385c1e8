/*
 * Builds and owns a single ExoPlayer for PlayerActivity, with ASS subtitles drawn by an AssHandler
 * onto an AssSubtitleCanvas placed inside the activity's SubtitleView. initialize must run first:
 * it creates the player, track selector and handler that buildMediaSource, the track setters and
 * the track queries all read, and later calls return the same player. buildMediaSource turns a
 * URL, side-loaded subtitles, headers, an optional separate audio URL and DRM into a MediaSource.
 * It also records per-URL ASS script metadata, keyed by the subtitle track ids it assigns.
 * syncActiveAssScriptMetadata, posted on the main thread through refreshRunnable, matches the
 * playing URL and selected text track id against that record to give the overlay its metadata, and
 * release clears this state so initialize can start fresh.
 */
package app.player2

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.StreamKey
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource.Factory as PlaybackDataSourceFactory
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.SubtitleView
import app.backnav.TaskFunction
import app.mega.MegaStreamResolver
import app.mega.WrappedDataSourceFactory
import app.network.NetshortClientProvider
import app.playback.PlaybackCache
import app.playback.PlaybackCache as DataSourceProvider
import app.player2.DrmHelper as DrmSessionProvider
import app.player2.PlayerListenerAdapter as AssPlaybackListener
import app.player.ui.PreloadedPlaybackTag as PlaybackTag
import com.lordedex.app.ui.player.PlayerActivity
import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.kt.withAssMkvSupport
import io.github.peerless2012.ass.media.kt.withAssSupport
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory
import io.github.peerless2012.ass.media.type.AssRenderType
import java.util.Locale
import kotlin.math.abs

class VideoPlayerManager(
    val activity: PlayerActivity
) {
    private val TAG = "VideoPlayerManager"
    /**
     * Null until initialize and again after release; every track, quality and speed method below
     * returns early or a neutral value while it is null.
     */
    var player: ExoPlayer? = null
    /**
     * Created once in initialize; every quality, audio and subtitle setter builds on its current
     * parameters rather than replacing them, so earlier settings of other kinds survive.
     */
    private var trackSelector: DefaultTrackSelector? = null
    var assHandler: AssHandler? = null
    var subtitleView: SubtitleView? = null
    private var assListener: AssPlaybackListener? = null
    /**
     * Within this class it is only ever cleared, in initialize and in release.
     */
    var overlayDirty = false
    var currentUrl: String? = null
    /**
     * Key of the metadata last pushed to the overlay; setting it to null forces the next sync to
     * push again, which is why attachAssOverlay and release reset it.
     */
    private var lastMetadataKey: String? = null
    /**
     * Read only by buildMediaSource, and only for live items, through its ordinal.
     */
    var bufferProfile: LatencyMode = LatencyMode.STABLE
    val mainHandler = Handler(Looper.getMainLooper())
    var subtitleScale: Float = 1f
    /**
     * Applied to whichever overlay view is attached, carried over when the overlay is re-attached,
     * and reset to 1 by release.
     */
    var videoScaleX: Float = 1f
    var videoScaleY: Float = 1f

    // Playback URL -> (subtitle track id -> parsed ASS script metadata)
    private val assMetadataByUrl = LinkedHashMap<String, Map<String, AssScriptMetadata>>()
    /**
     * Resolved on first use by registerBundledFonts from the TaskFunction result cast to name and
     * byte pairs; the same list is then registered again on every handler refresh.
     */
    @Suppress("UNCHECKED_CAST")
    private val bundledFonts: List<Pair<String, ByteArray>> by lazy { TaskFunction(2, this).invoke() as List<Pair<String, ByteArray>> }

    /**
     * A single instance so that removeCallbacks can drop a pending sync before a new one is
     * posted, leaving at most one queued.
     */
    private val refreshRunnable = Runnable { syncActiveAssScriptMetadata(player) }

    /**
     * While a player exists a second call only re-attaches the overlay to the given view, when a
     * handler exists, and returns that same player. The first call builds the selector, renderers,
     * load control and live speed control, then wires the ASS handler in a set order before
     * returning.
     */
    fun initialize(existingSubtitleView: SubtitleView?): ExoPlayer {
        val currentPlayer = player
        if (currentPlayer != null) {
            val currentHandler = assHandler
            if (existingSubtitleView != null && currentHandler != null) attachAssOverlay(existingSubtitleView, currentHandler)
            return currentPlayer
        }
        // Indonesian text tracks are preferred by the codes "id" and "ind";
        // setPreferredVideoMimeTypes with no arguments leaves no video MIME preference.
        trackSelector = DefaultTrackSelector(activity).apply {
            setParameters(buildUponParameters().apply {
                setPreferredVideoMimeTypes()
                setPreferredTextLanguages("id", "ind")
                setTunnelingEnabled(true)
                setAllowVideoMixedMimeTypeAdaptiveness(true)
                setAllowVideoNonSeamlessAdaptiveness(true)
            }.build())
        }
        val renderersFactory = DefaultRenderersFactory(activity).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            setEnableDecoderFallback(true)
            // Asynchronous queueing is forced only on API levels 23 through 30 inclusive.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.R) { forceEnableMediaCodecAsynchronousQueueing(); Log.i(TAG, "Enabled MediaCodec asynchronous queueing for API ${Build.VERSION.SDK_INT}") }
        }
        // The overlay canvas render type goes with the AssSubtitleCanvas that attachAssOverlay
        // adds to the SubtitleView.
        val assHandler = AssHandler(AssRenderType.OVERLAY_CANVAS)
        Log.d(TAG, "Initializing ASS renderer with ${assHandler.renderType}")
        // In milliseconds: keep at least 45 s and at most 60 s buffered, start playback at 3.5 s
        // and resume after a rebuffer at 12 s; with time prioritized, the 50 MiB byte target does
        // not stop loading before the 45 s minimum is reached.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(45000, 60000, 3500, 12000)
            .setTargetBufferBytes(50 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // Live streams may play up to 1.05x to reach the target offset, adjust no more often than
        // every 500 ms, stay at 1x within 250 ms of the target, and move the target 4 s further
        // back after each rebuffer.
        val liveSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMaxPlaybackSpeed(1.05f)
            .setMinUpdateIntervalMs(500L)
            .setMaxLiveOffsetErrorMsForUnitSpeed(250L)
            .setTargetLiveOffsetIncrementOnRebufferMs(4000L)
            .build()
        // The renderers are wrapped with the same handler that buildMediaSource later gives to its
        // subtitle parsers and extractors.
        val exoPlayer = ExoPlayer.Builder(activity)
            .setRenderersFactory(renderersFactory.withAssSupport(assHandler))
            .setTrackSelector(trackSelector!!)
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(liveSpeedControl)
            .build()
        // Fields are set before the overlay is attached, because attachAssOverlay syncs metadata
        // from the player field straight away.
        player = exoPlayer
        this.assHandler = assHandler
        // Fonts reach the handler before init and before any media is added.
        registerBundledFonts(assHandler, "player initialization")
        existingSubtitleView?.let { attachAssOverlay(it, assHandler) }
        assHandler.init(exoPlayer)
        // The listener receives this manager and the handler; release removes it from the player
        // before releasing the player.
        assListener = AssPlaybackListener(this, 0, assHandler).also { exoPlayer.addListener(it) }
        overlayDirty = false
        // Queues one metadata sync to run after initialize returns, dropping any sync still
        // pending.
        mainHandler.removeCallbacks(refreshRunnable); mainHandler.post(refreshRunnable)
        return exoPlayer
    }

    /**
     * Replaces any ASS overlay already in the view with a fresh full-size canvas placed on top.
     * Children are scanned from the last index down so that removeViewAt does not shift the ones
     * still to be checked. Clipping is turned off so that a scaled canvas can draw past the view's
     * bounds.
     */
    fun attachAssOverlay(existingSubtitleView: SubtitleView, handler: AssHandler) {
        subtitleView = existingSubtitleView
        for (index in existingSubtitleView.childCount - 1 downTo 0) {
            val child = existingSubtitleView.getChildAt(index)
            if (child is AssSubtitleCanvas || child::class.java.name == "io.github.peerless2012.ass.media.widget.AssSubtitleView") existingSubtitleView.removeViewAt(index)
        }
        existingSubtitleView.clipChildren = false
        existingSubtitleView.clipToPadding = false
        AssSubtitleCanvas(activity, handler).apply {
            existingSubtitleView.addView(this, FrameLayout.LayoutParams(-1, -1))
            existingSubtitleView.bringChildToFront(this)
            bringToFront()
            // Cleared so that the sync below pushes metadata to the new canvas even when the URL
            // and track are unchanged.
            lastMetadataKey = null
            // Reapplies the stored video scale to the new canvas.
            post { scaleX = videoScaleX; scaleY = videoScaleY }
            // findAssOverlayView finds this canvas here, because it is now the last child and the
            // search runs from the end.
            syncActiveAssScriptMetadata(player)
        }
        existingSubtitleView.requestLayout(); existingSubtitleView.invalidate()
        Log.d(TAG, "Attached ASS overlay to SubtitleView. childCount=${existingSubtitleView.childCount}")
    }

    /**
     * Queues a source behind the current playlist, always cache-enabled and non-live.
     * buildMediaSource runs before the null player check, so without an initialized handler it
     * throws rather than doing nothing.
     */
    internal fun appendMediaSource(
        videoUrl: String,
        subtitles: List<PlayerSubtitle>,
        tag: PlaybackTag,
        trackSelections: List<StreamKey>?,
        headers: Map<String, String>?,
        isLocal: Boolean,
        audioUrl: String?,
        drmConfig: PlayerDrmConfig?,
        mimeTypeHint: String? = null
    ) {
        val mediaSource = buildMediaSource(videoUrl, subtitles, tag, trackSelections, headers, isLocal, audioUrl, drmConfig, false, false, mimeTypeHint)
        player?.addMediaSource(mediaSource)
    }

    /**
     * Also records ASS metadata for the URL and replaces the shared request headers as side
     * effects. It needs initialize to have run, because it reads the handler.
     */
    fun buildMediaSource(
        url: String,
        subtitles: List<PlayerSubtitle>,
        tag: Any?,
        streamKeys: List<StreamKey>?,
        headers: Map<String, String>?,
        offline: Boolean,
        audioUrl: String?,
        drmConfig: PlayerDrmConfig?,
        disableCache: Boolean,
        isLive: Boolean,
        mimeTypeHint: String?
    ): MediaSource {
        // The shared globalHeaders map is cleared and refilled on each call; a null headers
        // argument leaves it empty.
        val activeHeaders = NetshortClientProvider.globalHeaders
        activeHeaders.clear()
        if (headers != null) activeHeaders.putAll(headers)
        // Offline playback can only use subtitles stored on the device.
        val playableSubtitles = if (offline) {
            // With offline set, only file, absolute-path and content URIs remain: for example, an
            // https subtitle is dropped and the subtitles after it move up one index.
            subtitles.filter { it.url.startsWith("file") || it.url.startsWith("/") || it.url.startsWith("content://") }
        } else {
            subtitles
        }
        // Metadata is stored only for a non-blank URL, keyed by that URL so that the sync can find
        // it from the current media item's URI.
        if (!url.isBlank()) {
            // Side-loaded subtitle track ids start at 129.
            val metadataByTrackId = playableSubtitles.mapIndexedNotNull { index, subtitle ->
                val metadata = if (subtitle.url.isBlank()) null else AssMetadataCache.cache[subtitle.url]
                // Indexes match the ids given to the subtitle configurations below, so the third
                // playable subtitle (index 2) gets id "131". Subtitles without cached metadata are
                // left out but still use up their index.
                metadata?.let { (index + 129).toString() to it }
            }.toMap()
            // An empty result removes metadata stored for this URL by an earlier build instead of
            // leaving it in place.
            if (metadataByTrackId.isEmpty()) {
                assMetadataByUrl.remove(url)
                Log.d(TAG, "cacheAssSubtitleMetadata: no metadata cached for playbackUrl=$url, subtitles=${playableSubtitles.size}")
            } else {
                assMetadataByUrl[url] = metadataByTrackId
                Log.d(TAG, "cacheAssSubtitleMetadata: playbackUrl=$url, trackIds=${metadataByTrackId.keys}")
            }
        }
        // Online sources read through the playback cache, which is also written unless
        // disableCache is set.
        var dataSourceFactory: DataSource.Factory = PlaybackCache.getCacheDataSourceFactory(activity, !disableCache)
        // Offline sources read files only from the download cache, write nothing because the sink
        // is null, block on the cache, and bypass it on cache errors.
        if (offline) {
            dataSourceFactory = CacheDataSource.Factory()
                .setCache(DataSourceProvider.getDownloadCache(activity))
                .setCacheReadDataSourceFactory(FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
        // The wrapper goes around the cache-backed factory, and only for online URLs that
        // MegaStreamResolver recognizes.
        if (!offline && MegaStreamResolver.isMegaUrl(url)) {
            dataSourceFactory = WrappedDataSourceFactory(dataSourceFactory)
        }
        // The headers are also copied into request metadata extras, and this is reused for the
        // audio item below.
        val requestMetadata = MediaItem.RequestMetadata.Builder()
        if (headers != null) {
            val extras = Bundle()
            for ((key, value) in headers) extras.putString(key, value)
            requestMetadata.setExtras(extras)
        }
        val subtitleConfigurations = playableSubtitles.mapIndexed { index, subtitle ->
            val subtitleUrl = subtitle.url
            val language = subtitle.language
            // Checks run in order, so a URL containing both "proxy" and ".srt" is typed text/vtt;
            // ".json" and unmatched URLs also fall back to text/vtt.
            val subtitleMimeType = when {
                subtitleUrl.contains("vtt", true) || subtitleUrl.contains("proxy", true) || subtitleUrl.contains("mime_type=text_plain", true) -> "text/vtt"
                subtitleUrl.contains("srt", true) -> "application/x-subrip"
                subtitleUrl.contains(".ass", true) || subtitleUrl.contains(".ssa", true) -> "text/x-ssa"
                subtitleUrl.contains(".json", true) -> "text/vtt"
                else -> "text/vtt"
            }
            // Indonesian subtitles get the default selection flag, in line with the selector's
            // preferred text languages "id" and "ind".
            val isIndonesian = language.equals("id", true) || language.equals("ind", true) ||
                language.contains("Indonesian", true) || language.contains("Bahasa", true)
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType(subtitleMimeType)
                .setLanguage(language)
                .setLabel(subtitle.label)
                .setId((index + 129).toString())
                .setSelectionFlags(if (isIndonesian) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        // A blank hint counts as no hint.
        var mimeType = mimeTypeHint?.takeUnless { it.isBlank() }
        // A DASH hint is dropped when the video or audio URL is an .m4s segment, and the type is
        // then inferred from the URL; for example, ".../seg.m4s" infers null, so no MIME type is
        // set.
        if (mimeType.equals("application/dash+xml", true) && (isFragmentedMp4Segment(url) || isFragmentedMp4Segment(audioUrl))) {
            Log.d(TAG, "Ignoring DASH manifest MIME type hint for fragmented MP4 segment URL: $url")
            mimeType = inferMimeType(url)
        } else if (mimeType == null) {
            mimeType = inferMimeType(url)
        }
        // Live items let the playback speed range from 0.97x to 1.05x.
        val liveConfiguration = if (isLive) {
            val liveBuilder = MediaItem.LiveConfiguration.Builder()
                .setMinPlaybackSpeed(0.97f)
                .setMaxPlaybackSpeed(1.05f)
            // Ordinal 0 keeps the stream's own offsets, ordinal 1 targets 6 s behind live within 3
            // to 12 s, and any other ordinal throws NoWhenBranchMatchedException.
            when (bufferProfile.ordinal) {
                0 -> liveBuilder.build()
                1 -> liveBuilder.setTargetOffsetMs(6000L).setMinOffsetMs(3000L).setMaxOffsetMs(12000L).build()
                else -> throw NoWhenBranchMatchedException()
            }
        } else {
            null
        }
        // A null streamKeys becomes an empty list, which applies no stream-key filtering.
        val mediaItemBuilder = MediaItem.Builder()
            .setUri(url)
            .setStreamKeys(streamKeys ?: emptyList())
            .setSubtitleConfigurations(subtitleConfigurations)
            .setRequestMetadata(requestMetadata.build())
        if (mimeType != null) {
            Log.d(TAG, "Applying inferred video MIME type $mimeType for URL: $url")
            mediaItemBuilder.setMimeType(mimeType)
        }
        if (drmConfig != null) mediaItemBuilder.setDrmConfiguration(drmConfig.toDrmConfiguration())
        mediaItemBuilder.setTag(tag)
        if (liveConfiguration != null) mediaItemBuilder.setLiveConfiguration(liveConfiguration)
        val mediaItem = mediaItemBuilder.build()
        // The handler is checked after the item is built but before any factory is made, so
        // calling this before initialize throws IllegalStateException.
        val handler = assHandler ?: throw IllegalStateException("Player must be initialized before building media sources")
        // One parser factory serves both side-loaded subtitle parsing and ASS extraction from MKV,
        // all bound to the same handler.
        val parserFactory = AssSubtitleParserFactory(handler)
        val mediaSourceFactory = DefaultMediaSourceFactory(
            PlaybackDataSourceFactory(activity, dataSourceFactory),
            DefaultExtractorsFactory().withAssMkvSupport(parserFactory, handler)
        )
        mediaSourceFactory.setSubtitleParserFactory(parserFactory)
        // The retry policy applies to every load from this factory, including the audio source
        // below.
        mediaSourceFactory.setLoadErrorHandlingPolicy(ServerErrorRetryPolicy(1))
        if (drmConfig != null) mediaSourceFactory.setDrmSessionManagerProvider(DrmSessionProvider(drmConfig))
        val videoSource = mediaSourceFactory.createMediaSource(mediaItem)
        // The separate audio item shares the headers, DRM and live settings, but not the
        // subtitles, stream keys, MIME type or tag; the two sources are merged so that they play
        // together.
        if (!audioUrl.isNullOrEmpty()) {
            Log.d(TAG, "DASH mode: merging video + audio. Audio: $audioUrl")
            val audioItemBuilder = MediaItem.Builder()
                .setUri(audioUrl)
                .setRequestMetadata(requestMetadata.build())
            if (drmConfig != null) audioItemBuilder.setDrmConfiguration(drmConfig.toDrmConfiguration())
            if (liveConfiguration != null) audioItemBuilder.setLiveConfiguration(liveConfiguration)
            val audioSource = mediaSourceFactory.createMediaSource(audioItemBuilder.build())
            return MergingMediaSource(videoSource, audioSource)
        }
        return videoSource
    }

    /**
     * Returns the topmost ASS overlay child of the stored SubtitleView, matching either this app's
     * canvas or the library's own view by class name, and null when no view is stored.
     */
    fun findAssOverlayView(): View? {
        val container: ViewGroup = subtitleView ?: return null
        for (index in container.childCount - 1 downTo 0) {
            val child = container.getChildAt(index)
            if (child is AssSubtitleCanvas || child::class.java.name == "io.github.peerless2012.ass.media.widget.AssSubtitleView") return child
        }
        return null
    }

    fun release() {
        // Pending refreshes are dropped before the player is released. The video scale returns to 1
        // so the next overlay starts unscaled.
        mainHandler.removeCallbacks(refreshRunnable)
        // The listener is detached before the player is released, while both references are still
        // set.
        assListener?.let { listener -> player?.removeListener(listener) }
        assListener = null
        player?.release(); player = null; assHandler = null; subtitleView = null; videoScaleX = 1f; videoScaleY = 1f
        assMetadataByUrl.clear(); lastMetadataKey = null; overlayDirty = false; currentUrl = null
    }

    /**
     * Caps video height while keeping adaptive switching open: for example, 720 gives
     * setMaxVideoSize(Int.MAX_VALUE, 720), and null or 0 removes the cap. Unlike setVideoQuality,
     * this clears any manual video override, lifts the frame rate and bitrate limits, and never
     * seeks.
     */
    fun setVideoQualityLimit(maxHeight: Int?, allowVideoMixedDecoderSupportAdaptive: Boolean) {
        val currentTrackSelector = trackSelector ?: return
        currentTrackSelector.setParameters(currentTrackSelector.buildUponParameters().apply {
            setPreferredVideoMimeTypes()
            setAllowVideoMixedMimeTypeAdaptiveness(allowVideoMixedDecoderSupportAdaptive)
            setAllowVideoMixedDecoderSupportAdaptiveness(true)
            setAllowVideoNonSeamlessAdaptiveness(true)
            setAllowMultipleAdaptiveSelections(true)
            setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
            clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            if (maxHeight != null && maxHeight > 0) setMaxVideoSize(Int.MAX_VALUE, maxHeight) else clearVideoSizeConstraints()
            setMaxVideoFrameRate(Int.MAX_VALUE)
            setMaxVideoBitrate(Int.MAX_VALUE)
        }.build())
    }

    /**
     * Non-positive values become 1, and the call returns when both axes change by less than 0.01:
     * from 1.0, a request of 1.005 is ignored, while 1.02 is stored and posted to the overlay.
     */
    fun setVideoScale(scaleX: Float, scaleY: Float) {
        val targetScaleX = if (scaleX > 0f) scaleX else 1f
        val targetScaleY = if (scaleY > 0f) scaleY else 1f
        if (abs(targetScaleX - videoScaleX) < 0.01f && abs(targetScaleY - videoScaleY) < 0.01f) return
        videoScaleX = targetScaleX; videoScaleY = targetScaleY
        // This only stores the values and scales the subtitle overlay with the video. The player's
        // speed is changed by setPlaybackSpeed.
        findAssOverlayView()?.let { view -> view.post { view.scaleX = videoScaleX; view.scaleY = videoScaleY } }
    }

    /**
     * Exposed to Java as applyPlaybackSpeed; only the speed in the current playback parameters is
     * replaced.
     */
    @JvmName("applyPlaybackSpeed")
    fun setPlaybackSpeed(speed: Float) { val exoPlayer = player ?: return; exoPlayer.playbackParameters = exoPlayer.playbackParameters.withSpeed(speed) }

    /**
     * A null height clears the size cap and video overrides and returns true even with no player.
     * Otherwise it returns false when there is no player or when no current track maps to the
     * requested quality.
     */
    fun setVideoQuality(height: Int?, allowAdaptiveSwitches: Boolean): Boolean {
        val currentTrackSelector = trackSelector ?: return false
        if (height == null) {
            currentTrackSelector.setParameters(currentTrackSelector.buildUponParameters().apply { clearVideoSizeConstraints(); setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false); clearOverridesOfType(C.TRACK_TYPE_VIDEO) }.build())
            // Seeking to the current position makes the new selection take effect at once.
            if (allowAdaptiveSwitches) player?.let { it.seekTo(it.currentPosition) }
            return true
        }
        val exoPlayer = player ?: return false
        // Among video tracks whose quality equals the height, a track in a selected group comes
        // first, then one already selected, then the higher bitrate; negating puts true before
        // false because false sorts lower. Example: an unselected 3 Mbps track loses to a selected
        // 2 Mbps track.
        val target = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group ->
                (0 until group.length).mapNotNull { index ->
                    val format = group.getTrackFormat(index)
                    if (VideoQuality.fromSize(format.width, format.height) == height) VideoTrackCandidate(group, index, format) else null
                }
            }
            .minWithOrNull(
                compareBy<VideoTrackCandidate>({ !it.group.isSelected }, { !it.group.isTrackSelected(it.index) })
                    .thenByDescending { it.format.bitrate }
            )
        if (target == null) { Log.w(TAG, "No video track matched requested quality: $height"); return false }
        Log.d(TAG, "Setting video quality override: $height at index ${target.index} (${target.format.width}x${target.format.height}, selectedGroup=${target.group.isSelected})")
        // The override pins the chosen track, and the size cap at the same height is set with it.
        currentTrackSelector.setParameters(currentTrackSelector.buildUponParameters().apply {
            clearVideoSizeConstraints()
            clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
            setMaxVideoSize(Int.MAX_VALUE, height)
            setOverrideForType(TrackSelectionOverride(target.group.mediaTrackGroup, target.index))
        }.build())
        if (allowAdaptiveSwitches) exoPlayer.seekTo(exoPlayer.currentPosition)
        return true
    }

    /**
     * A null group turns text tracks off; otherwise text is enabled again and the one track is
     * overridden. Text overrides are cleared first, so at most one remains.
     */
    fun setSubtitleTrack(group: TrackGroup?, trackIndex: Int) {
        val currentTrackSelector = trackSelector ?: return
        currentTrackSelector.setParameters(currentTrackSelector.buildUponParameters().apply {
            clearOverridesOfType(C.TRACK_TYPE_TEXT)
            if (group == null) { Log.d(TAG, "Disabling subtitles"); setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true) } else {
                Log.d(TAG, "Setting subtitle override for group: $group, index: $trackIndex")
                setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                setOverrideForType(TrackSelectionOverride(group, trackIndex))
            }
        }.build())
    }

    /**
     * Leaves whether audio is enabled untouched; after the call exactly one audio override
     * remains.
     */
    fun setAudioTrack(group: TrackGroup, trackIndex: Int) {
        val currentTrackSelector = trackSelector ?: return
        currentTrackSelector.setParameters(currentTrackSelector.buildUponParameters().apply {
            clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            setOverrideForType(TrackSelectionOverride(group, trackIndex))
        }.build())
    }

    /**
     * Maps a position in the playable subtitle list given to buildMediaSource to its assigned id:
     * index 0 looks for "129". Ids with a merged-source prefix are compared after
     * normalizeTrackId, and the first match in track order wins.
     */
    fun selectSubtitleByIndex(index: Int): Boolean {
        if (index < 0) return false
        val formatId = (index + 129).toString()
        val exoPlayer = player ?: return false
        for (group in exoPlayer.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (trackIndex in 0 until group.length) {
                if (normalizeTrackId(group.getTrackFormat(trackIndex).id) == formatId) {
                    setSubtitleTrack(group.mediaTrackGroup, trackIndex)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Compares trimmed, lowercased text against each track's label, with a fallback to the
     * language and then "Subtitle", or against the language alone; the first match in track order
     * is selected.
     */
    fun selectSubtitleByLabel(label: String): Boolean {
        val normalized = normalizeLabel(label); if (normalized.isEmpty()) return false
        val exoPlayer = player ?: return false
        for (group in exoPlayer.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val language = format.language
                val trackId = normalizeTrackId(format.id) ?: continue
                // Only side-loaded subtitle tracks are matched here.
                val numericId = trackId.toIntOrNull()
                // A non-numeric id or a number below 129 is skipped, so embedded tracks never
                // match.
                if (numericId == null || numericId < 129) continue
                val displayLabel = format.label ?: language ?: "Subtitle"
                if (normalizeLabel(displayLabel) == normalized || normalizeLabel(language) == normalized) {
                    setSubtitleTrack(group.mediaTrackGroup, trackIndex)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Unlike selectSubtitleByLabel, this also matches embedded tracks and never compares the
     * language alone. When no label matches, the first track flagged default is selected. A blank
     * label returns false without trying the default.
     */
    fun selectSubtitleByLabelOrDefault(label: String): Boolean {
        val normalized = normalizeLabel(label); if (normalized.isEmpty()) return false
        val exoPlayer = player ?: return false
        var defaultTrack: Pair<TrackGroup, Int>? = null
        for (group in exoPlayer.currentTracks.groups) {
            val mediaTrackGroup = group.mediaTrackGroup
            if (mediaTrackGroup.type != C.TRACK_TYPE_TEXT) continue
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                if (normalizeLabel(format.label ?: format.language ?: "Subtitle") == normalized) {
                    setSubtitleTrack(mediaTrackGroup, trackIndex)
                    return true
                }
                // Infix "and" binds more tightly than "!=", so this tests the default flag bit;
                // only the first flagged track is kept.
                if (defaultTrack == null && format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0) {
                    defaultTrack = mediaTrackGroup to trackIndex
                }
            }
        }
        defaultTrack?.let { setSubtitleTrack(it.first, it.second); return true }
        return false
    }

    /**
     * Label of the first selected text track, with a fallback to its language and then "Subtitle";
     * null when there is no player or no text track is selected.
     */
    fun getSubtitleLabel(): String? {
        val exoPlayer = player ?: return null
        for (group in exoPlayer.currentTracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT && group.isSelected) {
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSelected(trackIndex)) {
                        val format = group.getTrackFormat(trackIndex)
                        return format.label ?: format.language ?: "Subtitle"
                    }
                }
            }
        }
        return null
    }

    /**
     * Every track of every audio group, with no filtering on support or selection, as group and
     * index pairs that setAudioTrack accepts.
     */
    fun getAudioTracks(): List<Pair<TrackGroup, Int>> = player?.let { exoPlayer -> exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group -> (0 until group.length).map { group.mediaTrackGroup to it } } } ?: emptyList()

    /**
     * Distinct quality values, highest first; tracks with unknown width or height are skipped, and
     * two renditions that map to the same quality appear once.
     */
    fun getVideoQualities(): List<Int> {
        val exoPlayer = player ?: return emptyList()
        val qualities = LinkedHashSet<Int>()
        exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.forEach { group ->
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                if (format.height > 0 && format.width > 0) qualities.add(VideoQuality.fromSize(format.width, format.height))
            }
        }
        return qualities.sortedDescending()
    }

    /**
     * Quality of the first selected video track whose quality is positive, or null when none is
     * selected.
     */
    fun getSelectedVideoHeight(): Int? {
        val exoPlayer = player ?: return null
        for (group in exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }) {
            if (!group.isSelected) continue
            for (trackIndex in 0 until group.length) {
                if (group.isTrackSelected(trackIndex)) {
                    val format = group.getTrackFormat(trackIndex)
                    val quality = VideoQuality.fromSize(format.width, format.height)
                    if (quality > 0) return quality
                }
            }
        }
        return null
    }

    /**
     * True only when an override targets a video group in the current tracks; overrides for groups
     * no longer present are ignored.
     */
    fun hasVideoTrackOverride(): Boolean {
        val exoPlayer = player ?: return false
        val selector = trackSelector ?: return false
        val videoGroups = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.map { it.mediaTrackGroup }.toSet()
        if (videoGroups.isEmpty()) return false
        return selector.parameters.overrides.values.any { it.mediaTrackGroup in videoGroups }
    }

    /**
     * True when any video group is selected and has at least one selected track; false with no
     * player or no tracks.
     */
    fun hasSelectedVideoTrack(): Boolean {
        val exoPlayer = player ?: return false
        val groups = exoPlayer.currentTracks.groups
        if (groups.isEmpty()) return false
        return groups.any { group -> group.type == C.TRACK_TYPE_VIDEO && group.isSelected && (0 until group.length).any { group.isTrackSelected(it) } }
    }

    /**
     * Looks only at selected text groups; a group counts when any of its tracks is SSA by sample
     * MIME type or by codecs.
     */
    fun hasAssSubtitleTrack(): Boolean {
        val tracks = player?.currentTracks ?: return false
        val groups = tracks.groups
        if (groups.isEmpty()) return false
        return groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected && (0 until it.length).any { trackIndex -> it.getTrackFormat(trackIndex).let { format -> format.sampleMimeType == "text/x-ssa" || format.codecs == "text/x-ssa" } } }
    }

    /**
     * Registers every bundled font on the given handler, and does nothing when the list is empty.
     */
    fun registerBundledFonts(handler: AssHandler, reason: String) {
        if (bundledFonts.isEmpty()) return
        for ((name, bytes) in bundledFonts) handler.addFont(name, bytes)
        Log.d(TAG, "Registered ${bundledFonts.size} bundled ASS fonts for $reason")
    }

    /**
     * Run on every media item transition: the handler gets the bundled fonts again and the overlay
     * is synced with the new item's ASS metadata.
     */
    fun refreshAssHandler(handler: AssHandler, reason: String) {
        registerBundledFonts(handler, reason)
        mainHandler.removeCallbacks(refreshRunnable); mainHandler.post(refreshRunnable)
    }

    /**
     * Looks up metadata using the current item's URI and the selected text id, first as is and
     * then after the last colon. Example: id "1:130" misses, then "130" finds the second
     * subtitle's metadata. Syncs with an unchanged key skip setScriptMetadata.
     */
    fun syncActiveAssScriptMetadata(exoPlayer: ExoPlayer?) {
        // Returns without touching the key when the overlay is missing or is the library's view,
        // which does not pass the cast.
        val assOverlayView = findAssOverlayView() as? AssSubtitleCanvas ?: return
        // With no player the overlay's metadata is cleared, and the key is reset so that the next
        // real sync pushes again.
        if (exoPlayer == null) { assOverlayView.setScriptMetadata(null); lastMetadataKey = null; return }
        val playbackUrl = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        val selectedTrackId = getSelectedTextTrackId(exoPlayer)
        val normalizedTrackId = selectedTrackId?.substringAfterLast(':', selectedTrackId)?.takeUnless { it.isBlank() }
        val parsedMetadata = assMetadataByUrl[playbackUrl]
        val scriptMetadata = selectedTrackId?.let { parsedMetadata?.get(it) } ?: normalizedTrackId?.let { parsedMetadata?.get(it) }
        // The key joins URL, id and dialogue count, for example "url|130|42"; a missing entry
        // gives "url|130|", so a change between having and lacking metadata still differs.
        val metadataKey = listOf(playbackUrl, normalizedTrackId ?: selectedTrackId.orEmpty(), scriptMetadata?.dialogues?.size?.toString().orEmpty()).joinToString("|")
        if (metadataKey == lastMetadataKey) return
        Log.d(TAG, "syncActiveAssScriptMetadata: playbackUrl=$playbackUrl, selectedTrackId=$selectedTrackId, normalizedTrackId=$normalizedTrackId, metadataDialogues=${scriptMetadata?.dialogues?.size ?: 0}")
        assOverlayView.setScriptMetadata(scriptMetadata)
        lastMetadataKey = metadataKey
    }

    companion object {
        @JvmStatic
        fun describeFormat(format: Format): String {
            val quality = VideoQuality.fromSize(format.width, format.height)
            return "id=${format.id ?: "unknown"}, mime=${format.sampleMimeType ?: "unknown"}, codecs=${format.codecs ?: "unknown"}, size=${format.width}x${format.height}, quality=${quality}p, bitrate=${format.bitrate}, label=${format.label ?: ""}"
        }

        // Guesses the container MIME type from the raw and URL-decoded stream URL.
        @JvmStatic
        fun inferMimeType(url: String): String? {
            // HLS patterns are checked before DASH ones, so a URL matching both is typed HLS. The
            // decoded copy catches escaped forms, such as "%2Fplaylist%2F", that the raw
            // lowercased URL misses.
            if (url.isBlank()) return null
            val trimmed = url.trim()
            val candidates = buildList {
                val lowered = trimmed.lowercase(Locale.ROOT)
                add(lowered)
                val decoded = Uri.decode(trimmed).lowercase(Locale.ROOT)
                if (decoded != lowered) add(decoded)
            }
            if (candidates.any {
                    it.contains(".m3u8") || it.contains("format=m3u8") || it.contains("application/vnd.apple.mpegurl") ||
                        it.contains("/playlist/") || it.contains("/playlist?")
                }) {
                return "application/x-mpegURL"
            }
            if (candidates.any { it.contains(".mpd") || it.contains("format=mpd") || it.contains("/manifest.mpd") }) {
                return "application/dash+xml"
            }
            return null
        }

        @JvmStatic
        fun isFragmentedMp4Segment(url: String?): Boolean {
            // True when the decoded path or the last segment ends in ".m4s", or when the decoded
            // URL has ".m4s?"; if parsing fails, only the last check remains.
            if (url == null || url.isBlank()) return false
            val trimmed = url.trim()
            val decoded = Uri.decode(trimmed).lowercase(Locale.ROOT)
            val uri = runCatching { Uri.parse(trimmed) }.getOrNull()
            val path = uri?.path?.let { Uri.decode(it).lowercase(Locale.ROOT) } ?: ""
            val lastSegment = uri?.lastPathSegment?.lowercase(Locale.ROOT) ?: ""
            return path.endsWith(".m4s") || lastSegment.endsWith(".m4s") || decoded.contains(".m4s?")
        }

        /**
         * Null becomes an empty string, which callers treat as no label.
         */
        @JvmStatic
        fun normalizeLabel(value: String?): String = (value ?: "").trim().lowercase(Locale.ROOT)

        /**
         * Order matters: "subrip" or "srt" is checked before "vtt", and "ssa" or "ass" last, so a
         * type string that matches none of them is returned unchanged.
         */
        @JvmStatic
        fun toSubtitleMimeType(type: String): String {
            if (type.contains("subrip", true) || type.contains("srt", true)) return "application/x-subrip"
            if (type.contains("vtt", true)) return "text/vtt"
            if (type.contains("ssa", true) || type.contains("ass", true)) return "text/x-ssa"
            return type
        }

        // Strips the "<prefix>:" that merged sources put in front of track ids.
        @JvmStatic
        fun normalizeTrackId(id: String?): String? {
            // Example: "0:129" gives "129" and "abc" stays "abc", while null, blank or a trailing
            // colon such as "0:" gives null.
            val normalized = id?.substringAfterLast(':', id)?.trim().orEmpty()
            return normalized.takeIf { it.isNotEmpty() }
        }

        /**
         * Returns the raw id, prefix included, of the first selected text track; callers normalize
         * it themselves.
         */
        @JvmStatic
        fun getSelectedTextTrackId(exoPlayer: ExoPlayer): String? {
            for (group in exoPlayer.currentTracks.groups) {
                if (group.type == C.TRACK_TYPE_TEXT && group.isSelected) {
                    for (trackIndex in 0 until group.length) {
                        if (group.isTrackSelected(trackIndex)) return group.getTrackFormat(trackIndex).id
                    }
                }
            }
            return null
        }
    }
}
