/*
 * Callback run when a quality option is picked. It first reads the quality that was selected
 * before the click from the shared list and index holders, then records the new index. It shows
 * the new label with the selection marker and hands every shared holder, the source streams and
 * the previous quality to PlayerTrackDialogs.refreshQualityOptions.
 */
package app.player.ui

import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import app.extractor.ExtractorManager
import app.extractor.ExtractorStream
import com.lordedex.app.data.model.UnifiedStream
import kotlin.jvm.internal.Ref
import com.lordedex.app.data.model.UnifiedStream as SubtitleTrack

class QualitySelectionHandler(
    val listRef: Ref.ObjectRef<List<String>>,
    val indexRef: Ref.IntRef,
    val selectedIndexRef: Ref.IntRef,
    val qualityLabel: TextView,
    val labels: java.util.ArrayList<String>,
    val key: String,
    val speedRef: Ref.ObjectRef<TextView?>,
    val audioRef: Ref.ObjectRef<ArrayAdapter<String>?>,
    val options: List<DownloadServerOption>,
    val streams: List<ExtractorStream>?,
    val stream: UnifiedStream?,
    val repository: ExtractorManager,
    val owner: PlayerTrackDialogs,
    val audioList: List<Int>,
    val subtitleList: List<SubtitleTrack>,
    val title: String?,
    val tracks: List<UnifiedStream>?,
    val enabled: Boolean,
    val qualitySpinner: Spinner,

) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val clickedIndexQuality = index
        // Quality that was selected before this click, or null if out of range
        val selectedQuality = listRef.element.getOrNull(indexRef.element)
        // The previous quality is read first, so even if indexRef and selectedIndexRef are the
        // same holder, this write cannot replace it.
        selectedIndexRef.element = clickedIndexQuality

        // labels is indexed without a range check, so the index must come from the same list the
        // dialog showed. An out-of-range value throws IndexOutOfBoundsException.
        val selectedQualityLabel = labels[selectedIndexRef.element]

        qualityLabel.text = PlayerTrackDialogs.withSelectionMarker(selectedQualityLabel)

        PlayerTrackDialogs.refreshQualityOptions(
            listRef,
            indexRef,
            key,
            speedRef,
            audioRef,
            options,

            selectedIndexRef,
            streams,
            stream,

            repository,
            owner,

            audioList,
            subtitleList,
            title,
            tracks,
            enabled,
            qualitySpinner,
            selectedQuality,

        )
    }
}
