/*
 * Reacts to a spinner selection by recording the new position and asking
 * PlayerTrackDialogs.refreshQualityOptions to rebuild the quality options. Every other argument is
 * passed through unchanged from construction. The options list, positions, pending view and
 * adapter sit in Ref holders shared with the builder, so updates made during the refresh are seen
 * outside this listener.
 */
package app.player.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.ArrayAdapter
import android.widget.TextView
import app.extractor.ExtractorManager
import app.extractor.ExtractorStream
import com.lordedex.app.data.model.UnifiedStream
import app.extractor.ExtractorManager as SourceProfile

class StreamSelectListener(
    val options: kotlin.jvm.internal.Ref.ObjectRef<List<String>>,
    val positionRef: kotlin.jvm.internal.Ref.IntRef,
    val selectedPosition: kotlin.jvm.internal.Ref.IntRef,
    val title: String?,
    val pendingRef: kotlin.jvm.internal.Ref.ObjectRef<TextView?>,
    val listRef: kotlin.jvm.internal.Ref.ObjectRef<ArrayAdapter<String>?>,
    val items: List<DownloadServerOption>,
    val labels: List<ExtractorStream>?,
    val stream: UnifiedStream?,
    val sourceProfile: SourceProfile,
    val dialogs: PlayerTrackDialogs,
    val attemptedStreams: List<Int>,
    val derived: List<UnifiedStream>,
    val tag: String?,
    val candidates: List<UnifiedStream>?,
    val enabled: Boolean,
    val spinner: Spinner) : AdapterView.OnItemSelectedListener {

    /**
     * The previous label is read from options at positionRef before selectedPosition changes.
     * getOrNull turns an out-of-range position, such as -1 or one past the end, into null rather
     * than throwing.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Label of the previously selected entry
        val previousLabel = options.element.getOrNull(positionRef.element) as String?
        selectedPosition.element = position
        PlayerTrackDialogs.refreshQualityOptions(options, positionRef, title, pendingRef, listRef, items, selectedPosition, labels, stream, sourceProfile, dialogs, attemptedStreams, derived, tag, candidates, enabled, spinner, previousLabel)
    }

    /**
     * Clearing the selection leaves all shared state as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
