package androidx.media3.exoplayer.offline

import analytics.EventTimeInfo
import analytics.MetricsReporter
import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.appcompat.widget.AppCompatEditText
import cache.ProgressListener
import codec.CodecInfo
import codec.CodecUtil
import codec.DecoderScorer
import collect.ListBuilder
import collect.ListFactory
import collect.MediaItemList
import com.lordedex.app.ui.player.PlayerActivity
import commit.ContentCommitListener
import compat.InputContentWrapper
import content.AuthSuccess
import content.ContentInfoBuilder
import content.ContentInfoBuilderCompat
import cues.CueBundle
import database.OpenHelperCallback
import app.playback2.StubComponent
import errors.UnexpectedBranchException
import events.QueryEvent
import extractor.CaptionPayloadReader
import extractor.ExtractorFactory
import extractor.PositionMapper
import extractor.StreamExtractor
import extractor.StreamMetadata
import input.InputContentImpl
import media.MediaSource
import media.MetadataSnapshot
import media.PlaybackFailure
import media.PlayerListener
import media.TimedMetadata
import media.TrackGroupInfo
import media.TrackSelectionParams
import nal.PayloadConsumer
import platform.ContentInfoBuilderApi31
import player.ComponentListener
import player.DecoderStats
import playback.ExitAction
import result.ActivityOutcome
import result.ResultCallback
import search.SearchViewModel
import selection.SelectionParameters
import selection.TrackInfo
import selection.TrackInfoFactory
import signal.CancelListener
import source.LoadEventDetails
import source.LoadEventInfo
import sqlite.OpenHelper
import sqlite.OpenHelperConfig
import sqlite.OpenHelperFactory
import sqliteframework.FrameworkSQLiteHelper
import subtitle.CueCollector
import subtitle.CueGroupWithTiming
import subtitle.EncodedCue
import subtitle.SubtitleParserFactory
import subtitleextract.SubtitleStreamExtractor
import text.StringHelpers
import transition.SuccessResult
import ts.SeiPayloadReader
import util.DataBuffer
import util.ListenerEvent
import util.ValueConsumer
import util.VersionInfo
import java.io.IOException

/** Adapts one object [p] to several callback interfaces; [o] selects the behaviour where they share a method. */
class l_2 : PayloadConsumer, PositionMapper, OpenHelperFactory, ListenerEvent, ProgressListener, CancelListener,
    ContentCommitListener, DecoderScorer, ExtractorFactory, ResultCallback, TrackInfoFactory, ValueConsumer {

    @JvmField
    val o: Int
    @JvmField
    val p: Any?

    constructor(kind: Int, target: Any?) {
        o = kind
        p = target
    }

    constructor(eventTime: EventTimeInfo?, target: Any?, kind: Int) {
        o = kind
        p = target
    }

    /**
     * Fixes the kind to 16; timeMs is not stored.
     */
    constructor(eventTime: EventTimeInfo?, target: Any?, timeMs: Long) {
        o = 16
        p = target
    }

    constructor(
        eventTime: EventTimeInfo?,
        details: LoadEventDetails?,
        loadData: LoadEventInfo?,
        error: IOException?,
        wasCanceled: Boolean,
    ) {
        // Fixes the kind to 13 and keeps only loadData; invoke() reads its data type.
        o = 13
        p = loadData
    }

    override fun a(): ExtractorFactory = this

    override fun accept(value: Any?) {
        when (this.o) {
            25 -> {
                val collector = p as CueCollector
                val cueGroup = value as CueGroupWithTiming
                val encodedCue = EncodedCue(
                    cueGroup.startTimeUs,
                    StubComponent.serializeToBytes(cueGroup.cues, cueGroup.durationUs),
                )
                // Every cue group is stored; only some are also output.
                collector.cueGroups.add(encodedCue)
                val outputStartTimeUs = collector.outputStartTimeUs
                // Output happens when no start time is set (Long.MIN_VALUE + 1) or when the group
                // ends at or after the start time.
                if (outputStartTimeUs == -9223372036854775807L || cueGroup.endTimeUs >= outputStartTimeUs) {
                    collector.output(encodedCue)
                }
            }
            else -> (p as ListBuilder).add(value as CueGroupWithTiming?)
        }
    }

    override fun b(): Array<StreamExtractor> {
        val factory = p as SubtitleParserFactory
        return arrayOf(SubtitleStreamExtractor(factory))
    }

    override fun c(value: Any?): Int {
        val format = p as MediaSource
        val codecInfo = value as CodecInfo
        val mimeType = codecInfo.mimeType
        // Scores 0 unless the codec MIME type matches the format's sample type or its alternative.
        if (mimeType != format.sampleMimeType && mimeType != CodecUtil.getAlternativeMimeType(format)) {
            return 0
        }
        // Scores 1 only when both the format and its profile are supported.
        if (codecInfo.isFormatSupported(format, false) && codecInfo.supportsProfile(format)) {
            return 1
        }
        return 0
    }

    override fun d(value: Any?) {
        when (this.o) {
            23 -> {
                val viewModel = p as SearchViewModel
                val text = (value as QueryEvent).text
                var query: String?
                if (text != null) {
                    query = StringHelpers.trim(text).toString()
                } else {
                    query = null
                }
                // Null text becomes an empty string; blank queries are never submitted.
                if (query == null) {
                    query = ""
                }
                if (!StringHelpers.isBlank(query)) {
                    viewModel.submitQuery(query)
                }
            }
            else -> {
                val activity = p as PlayerActivity
                val outcome = value as ActivityOutcome
                val feature = activity.pendingPremiumFeature
                val callback = activity.pendingPremiumCallback
                // Runs on every outcome, including a cancelled result.
                activity.dismissUpgradePrompt()
                activity.refreshUi()
                // -1 is Activity.RESULT_OK; any other result code leaves the pending state as it
                // is.
                if (outcome.resultCode == -1) {
                    val data = outcome.data
                    if (data != null && data.getBooleanExtra("extra_premium_updated", false) && feature != null) {
                        // Any feature besides the first two constants throws.
                        val allowed = when (feature.ordinal) {
                            0 -> activity.premiumStatus().hasPremium()
                            1 -> activity.premiumStatus().entitlements().getDownload()
                            else -> throw UnexpectedBranchException()
                        }
                        // The pending feature and callback are cleared, and playback retried, only
                        // when the entitlement is granted.
                        if (allowed) {
                            activity.exitAction = ExitAction.RETRY_EXIT
                            activity.pendingPremiumFeature = null
                            activity.pendingPremiumCallback = null
                            activity.uiController.retryPlayback()
                            if (callback != null) {
                                callback.invoke()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun e(timeUs: Long, buffer: DataBuffer) {
        when (o) {
            // Kind 11 consumes the buffer directly; every other kind consumes it as user data.
            11 -> CaptionPayloadReader.consume(timeUs, buffer, (p as SeiPayloadReader).outputs)
            else -> CaptionPayloadReader.consumeUserData(timeUs, buffer, (p as SeiPayloadReader).outputs)
        }
    }

    override fun f(timeUs: Long): Long {
        val streamInfo = p as StreamMetadata
        // Microseconds to a sample index clamped to [0, totalSamples - 1], e.g. 2_000_000 us at
        // 44100 Hz gives 88200.
        return VersionInfo.constrainValue(timeUs * streamInfo.sampleRate / 1000000L, 0L, streamInfo.totalSamples - 1L)
    }

    override fun g(config: OpenHelperConfig): OpenHelper {
        val context = p as Context
        val name = config.name as String?
        val callback = config.callback as OpenHelperCallback
        // Null and empty names are both rejected.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkSQLiteHelper(context, name, callback, true, true)
    }

    /**
     * enabled is ignored; the same factory is returned.
     */
    override fun h(enabled: Boolean): ExtractorFactory = this

    override fun i(rendererIndex: Int, group: TrackGroupInfo, support: IntArray): MediaItemList {
        val parameters = p as SelectionParameters
        val builder = ListFactory.builder()
        for (trackIndex in 0 until group.length) {
            // support must hold at least group.length entries.
            builder.add(TrackInfo(rendererIndex, group, trackIndex, parameters, support[trackIndex]))
        }
        return builder.build()
    }

    override fun invoke(listener: Any?) {
        when (this.o) {
            4 -> {
                val metadata = p as MetadataSnapshot
                (listener as PlayerListener).onMediaMetadataChanged(metadata)
            }
            5 -> {
                val params = p as TrackSelectionParams
                (listener as PlayerListener).onTrackSelectionParametersChanged(params)
            }
            6 -> {
                val cues = p as CueBundle
                (listener as PlayerListener).onCues(cues)
            }
            7 -> {
                val component = p as ComponentListener
                (listener as PlayerListener).onMediaMetadataChanged(component.player.mediaMetadata)
            }
            8 -> {
                val metadata = p as TimedMetadata
                (listener as PlayerListener).onMetadata(metadata)
            }
            9 -> {
                val cues = p as List<*>
                (listener as PlayerListener).onCues(cues)
            }
            13 -> {
                val loadData = p as LoadEventInfo
                val reporter = listener as MetricsReporter
                reporter.lastLoadDataType = loadData.dataType
            }
            14 -> {
                val failure = p as PlaybackFailure?
                (listener as MetricsReporter).pendingPlayerError = failure
            }
            15 -> {
                val stats = p as DecoderStats
                val reporter = listener as MetricsReporter
                reporter.droppedFrames += stats.droppedBufferCount
                reporter.playedFrames += stats.renderedOutputBufferCount
            }
            else -> {
                listener as MetricsReporter
            }
        }
    }

    override fun j(contentLength: Long, bytesCached: Long, newBytesCached: Long) {
        val task = p as d0_2
        // Without a listener, progress is not computed.
        if (task.e == null) {
            return
        }
        // An unknown length (-1) or a zero length reports -1 percent, which avoids dividing by
        // zero.
        val percent = if (contentLength != -1L && contentLength != 0L) {
            VersionInfo.percent(bytesCached, contentLength)
        } else {
            -1.0f
        }
        val listener = task.e!!
        listener.b(contentLength, bytesCached, percent)
    }

    /**
     * uri and headers are ignored; the result is the same as b().
     */
    override fun k(uri: Uri, headers: Map<String, List<String>>): Array<StreamExtractor> = b()

    fun l(content: InputContentWrapper, flags: Int, opts: Bundle?): Boolean {
        val editText = p as AppCompatEditText
        var extras = opts
        val sdkInt = Build.VERSION.SDK_INT
        // On API 25+ with flag bit 1 set, permission is requested first, and a failure rejects the
        // content.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (content.impl as InputContentImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val contentInfo = (content.impl as InputContentImpl).inputContentInfo() as Parcelable?
            extras = if (extras == null) {
                Bundle()
            } else {
                Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }
        val impl = content.impl as InputContentImpl
        val clip = ClipData(impl.description(), ClipData.Item(impl.contentUri()))
        val builder: ContentInfoBuilder
        if (sdkInt >= 31) {
            // Both paths build the content with source 2.
            builder = ContentInfoBuilderApi31(clip, 2)
        } else {
            val compatBuilder = ContentInfoBuilderCompat()
            builder = compatBuilder
            compatBuilder.clip = clip
            compatBuilder.source = 2
        }
        builder.setLinkUri(impl.linkUri())
        builder.setExtras(extras)
        // Returns true only when performReceiveContent returns null.
        return AuthSuccess.performReceiveContent(editText, builder.build()) == null
    }

    override fun onCancel() {
        (p as SuccessResult).cancel()
    }

    override fun setSubtitleParserFactory(factory: SubtitleParserFactory): ExtractorFactory = this
}
