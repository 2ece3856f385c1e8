/*
 * Adapts one target object to four callback interfaces, with the integer kind choosing the
 * behaviour where an interface has several. As a cue consumer it appends each CuesWithTiming to a
 * list builder. As an activity result callback it either submits a search query or, after a
 * premium upgrade screen, may retry playback. As a listener-set event it forwards media metadata,
 * track selection parameters, cues or timed metadata to a player listener. As a commit-content
 * listener it turns content from an input method into a ContentInfo and offers it to an edit text.
 * Each path casts the target to the type it needs.
 */
package androidx.media3.exoplayer.offline

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.activity.result.ActivityResult as ActivityOutcome
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ContentInfoCompat.Builder as ContentInfoBuilder
import androidx.core.view.ContentInfoCompat.Builder as ContentInfoBuilderApi31
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.core.view.inputmethod.InputContentInfoCompat as InputContentImpl
import androidx.core.view.inputmethod.InputContentInfoCompat as InputContentWrapper
import androidx.media3.common.MediaMetadata as MetadataSnapshot
import androidx.media3.common.Metadata as TimedMetadata
import androidx.media3.common.Player.Listener as PlayerListener
import androidx.media3.common.TrackSelectionParameters as TrackSelectionParams
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup as CueBundle
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.extractor.text.CuesWithTiming
import com.google.common.collect.ImmutableList
import com.lordedex.app.data.model.PaymentAccessData
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.search.SearchActivity as SearchViewModel
import kotlin.NoWhenBranchMatchedException as UnexpectedBranchException
import playback.ExitAction

/** Download access of the premium entitlements read by the premium activity result below. */
private fun PaymentAccessData.getDownload(): Boolean = download

// The names the content commit reads androidx.core's public input-content API by.
private val InputContentWrapper.impl: InputContentImpl get() = this
private fun InputContentImpl.inputContentInfo(): Any? = unwrap()
private fun InputContentImpl.description(): ClipDescription = description
private fun InputContentImpl.contentUri(): Uri = contentUri
private fun InputContentImpl.linkUri(): Uri? = linkUri
/**
 * The placeholder empty plain-text clip and source 0 are overwritten through the clip and source
 * setters before use.
 */
private fun ContentInfoBuilderCompat(): ContentInfoBuilder = ContentInfoBuilder(ClipData.newPlainText("", ""), 0)
/**
 * Reading either property builds a whole ContentInfo just to return one field.
 */
private var ContentInfoBuilder.clip: ClipData
    get() = build().clip
    set(value) {
        setClip(value)
    }
private var ContentInfoBuilder.source: Int
    get() = build().source
    set(value) {
        setSource(value)
    }

/** Adapts one object [p] to several callback interfaces; [o] selects the behaviour where they share a method. */
class l_2 : Consumer<CuesWithTiming>, ActivityResultCallback<Any?>, ListenerSet.Event<Any>,
    InputConnectionCompat.OnCommitContentListener {

    /**
     * Kind; it picks the branch in onActivityResult and invoke, while accept and the
     * commit-content path ignore it.
     */
    @JvmField
    val o: Int
    @JvmField
    val p: Any?

    constructor(kind: Int, target: Any?) {
        o = kind
        p = target
    }

    /**
     * Each delivered CuesWithTiming is appended to the target list builder in arrival order.
     */
    override fun accept(value: CuesWithTiming) {
        @Suppress("UNCHECKED_CAST")
        (p as ImmutableList.Builder<CuesWithTiming>).add(value)
    }

    override fun onActivityResult(value: Any?) {
        when (this.o) {
            23 -> {
                val viewModel = p as SearchViewModel
                // The result is the query text.
                val text = value as CharSequence?
                var query: String?
                if (text != null) {
                    // A query such as "  cats " becomes "cats"; null text becomes "", which is
                    // blank, so nothing is submitted.
                    query = text.trim().toString()
                } else {
                    query = null
                }
                if (query == null) {
                    query = ""
                }
                if (!query.isBlank()) {
                    viewModel.submitQuery(query)
                }
            }
            else -> {
                val activity = p as PlayerActivity
                val outcome = value as ActivityOutcome
                // The pending feature and callback are read into locals before the prompt is
                // dismissed and the UI refreshed.
                val feature = activity.pendingPremiumFeature
                val callback = activity.pendingPremiumCallback
                activity.dismissUpgradePrompt()
                activity.refreshUi()
                // -1 is Activity.RESULT_OK; any other result code, missing data, or a missing
                // premium-updated flag leaves playback untouched.
                if (outcome.resultCode == -1) {
                    val data = outcome.data
                    if (data != null && data.getBooleanExtra("extra_premium_updated", false) && feature != null) {
                        // Ordinal 0 requires premium in general and ordinal 1 the download
                        // entitlement; any other ordinal throws.
                        val allowed = when (feature.ordinal) {
                            0 -> activity.premiumStatus().hasPremium()
                            1 -> activity.premiumStatus().entitlements().getDownload()
                            else -> throw UnexpectedBranchException()
                        }
                        // The pending feature and callback are cleared before playback is retried,
                        // and the saved callback then runs once.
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

    /**
     * Kinds 4, 5, 6, 8 and 9 each forward one payload type to the listener; any other kind does
     * nothing.
     */
    override fun invoke(listener: Any) {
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
            8 -> {
                val metadata = p as TimedMetadata
                (listener as PlayerListener).onMetadata(metadata)
            }
            9 -> {
                @Suppress("UNCHECKED_CAST")
                val cues = p as List<Cue>
                // Kind 9 delivers the plain cue list through the deprecated onCues overload.
                @Suppress("DEPRECATION")
                (listener as PlayerListener).onCues(cues)
            }
        }
    }

    override fun onCommitContent(content: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean = l(content, flags, opts)

    /**
     * Content from an input method becomes a ContentInfo with source 2 (input method) and is
     * offered to the edit text; the result is true only when the view consumes all of it.
     */
    fun l(content: InputContentWrapper, flags: Int, opts: Bundle?): Boolean {
        val editText = p as AppCompatEditText
        var extras = opts
        val sdkInt = Build.VERSION.SDK_INT
        // Flag bit 1 asks for read-URI permission; on API 25 and above that permission is
        // requested first, and a failure rejects the content by returning false.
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
        // The clip carries the content's description and a single item holding its content URI.
        val clip = ClipData(impl.description(), ClipData.Item(impl.contentUri()))
        val builder: ContentInfoBuilder
        // On API 31 and above the builder is built directly; below that the placeholder builder is
        // given the real clip and source through the property setters.
        if (sdkInt >= 31) {
            builder = ContentInfoBuilderApi31(clip, 2)
        } else {
            val compatBuilder = ContentInfoBuilderCompat()
            builder = compatBuilder
            compatBuilder.clip = clip
            compatBuilder.source = 2
        }
        builder.setLinkUri(impl.linkUri())
        builder.setExtras(extras)
        // performReceiveContent returns whatever was not consumed, so null means the view took all
        // of it and true is reported.
        return ViewCompat.performReceiveContent(editText, builder.build()) == null
    }
}
