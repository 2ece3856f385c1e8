package app.player.ui

import android.widget.Spinner
import android.widget.TextView
import app.extractor.ExtractorManager
import com.lordedex.app.data.model.UnifiedStream
import kotlin.jvm.internal.Ref

class QualitySelectionHandler(
    val listRef: Ref.ObjectRef<List<String>>,
    val indexRef: Ref.IntRef,
    val selectedIndexRef: Ref.IntRef,
    val qualityLabel: TextView,
    val labels: java.util.ArrayList<String>,
    val key: String,
    val speedRef: Ref.ObjectRef<Float>,
    val audioRef: Ref.ObjectRef<Int>,
    val options: List<annotation.QualityOption>,
    val streams: List<UnifiedStream>,
    val stream: UnifiedStream,
    val repository: ExtractorManager,
    val owner: PlayerTrackDialogs,
    val audioList: List<StreamSource>,
    val subtitleList: List<SubtitleTrack>,
    val title: String,
    val tracks: java.util.ArrayList<PlayerTrack>,
    val enabled: Boolean,
    val qualitySpinner: Spinner,

) : (Int) -> Unit {
    /**
     * labels must contain index; an out-of-range click throws IndexOutOfBoundsException at
     * labels[...].
     */
    override fun invoke(index: Int) {
        val clickedIndexQuality = index
        // Quality that was selected before this click, or null if out of range
        val selectedQuality = listRef.element.getOrNull(indexRef.element)
        // selectedQuality is read from indexRef before any state changes, so updateQualitySpinner
        // receives the quality in effect before this click.
        selectedIndexRef.element = clickedIndexQuality

        val selectedQualityLabel = labels[selectedIndexRef.element]

        // The label is updated before the spinner update runs.
        qualityLabel.text = PlayerTrackDialogs.prefixedLabel(selectedQualityLabel)

        PlayerTrackDialogs.updateQualitySpinner(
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
