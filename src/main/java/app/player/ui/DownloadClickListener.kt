/*
 * Handles the confirm tap of an episode download dialog. It reads the user's current choices from
 * the widgets and shared refs, picks one stream, then hands the whole request to the owner's
 * startEpisodeDownloads on a background coroutine. Stream choice cascades from the server's
 * filtered streams to the fallback list and lastStream, and then to the raw candidates.
 */
package app.player.ui

import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.Toast
import app.extractor.ExtractorManager
import android.app.Dialog
import app.player2.PlayerSubtitle
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.data.model.UnifiedSeason
import com.lordedex.app.data.model.UnifiedStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.app.Dialog as DownloadOptionsDialog

/**
 * The Ref parameters are shared mutable holders, so each click reads the season and episode
 * positions as they stand at that moment, not as they were when the listener was built.
 */
internal class DownloadClickListener(
    private val episodeItems: ArrayList<DownloadEpisodeModel>,
    private val owner: PlayerTrackDialogs,
    private val useSeasonList: Boolean,
    private val seasonOptions: Ref.ObjectRef<List<String>>,
    private val seasonPosition: Ref.IntRef,
    private val sourceSpinner: Spinner,
    private val optionCheckBox: CheckBox,
    private val episodePosition: Ref.IntRef,
    private val episodeSpinner: Spinner,
    private val sourceItems: List<DownloadServerOption>,
    private val primaryStreams: List<Int>,
    private val fallbackStreams: List<UnifiedStream>,
    private val lastStream: UnifiedStream?,
    private val preferLocal: Boolean,
    private val streamCandidates: List<UnifiedStream>?,
    private val videoTitle: String,
    private val extraInfo: String,
    private val downloadDialog: DownloadOptionsDialog,
    private val resolver: ExtractorManager,
    private val fileName: String?,
    private val showTitle: String,
    private val baseUrl: String,
    private val mimeType: String?,
    private val startIndex: Int,
    private val endIndex: Int,
    private val selectedIds: Set<Int>,
    private val subtitles: List<PlayerSubtitle>?,
    private val downloadMode: Int,
    private val headers: LinkedHashMap<String, UnifiedEpisode>,
    private val extraItems: List<UnifiedEpisode>,
    private val extraFiles: List<UnifiedSeason>?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Only episodes flagged as selected are downloaded; with none selected a toast is shown
        // and nothing else happens.
        val selectedEpisodes = episodeItems.filter { it.isSelected }
        if (selectedEpisodes.isEmpty()) {
            Toast.makeText(owner.activity, "Pilih minimal 1 episode", Toast.LENGTH_SHORT).show()
            return
        }
        // The quality label comes from the season option list when useSeasonList is set, otherwise
        // from the source spinner's current item text.
        val selectedQuality =
            if (useSeasonList) seasonOptions.element[seasonPosition.element]
            else sourceSpinner.selectedItem.toString()
        val withSubtitle = optionCheckBox.isChecked
        // With useSeasonList, or when the episode spinner is hidden, the shared episodePosition is
        // used; otherwise a visible spinner at position 2 gives index 2.
        val sourceIndex = if (useSeasonList) episodePosition.element
        else if (episodeSpinner.visibility == View.VISIBLE) episodeSpinner.selectedItemPosition
        else episodePosition.element
        // getOrNull makes an out-of-range index yield a null option, and so a null primary stream,
        // rather than throwing.
        val selectedOption = sourceItems.getOrNull(sourceIndex)
        val selectedStream = selectedOption?.primaryStream
        val filteredStreams =
            PlayerTrackDialogs.qualityStreamsForServer(
                sourceItems,
                streamCandidates,
                resolver,
                owner,
                fileName,
                sourceIndex
            )
        val hasMultipleQuality = PlayerTrackDialogs.hasQualityChoices(filteredStreams, primaryStreams)
        val fallbackHasMultipleQuality = PlayerTrackDialogs.hasQualityChoices(fallbackStreams, primaryStreams)
        // Prefer a stream matching the chosen quality, falling back through the available stream lists
        val selectedStreamToUse =
            if (hasMultipleQuality) {
                // With several qualities, the stream matching the chosen label wins, then the
                // server's primary stream, then the first filtered stream.
                filteredStreams.firstOrNull { PlayerTrackDialogs.matchesQuality(it, selectedQuality) }
                    ?: selectedStream
                    ?: filteredStreams.firstOrNull()
            } else if (selectedStream != null && selectedStream.format.equals("dash", ignoreCase = true)) {
                // A DASH primary stream is taken as it is, without quality matching.
                selectedStream
            } else if (filteredStreams.isNotEmpty()) {
                filteredStreams.firstOrNull { PlayerTrackDialogs.matchesQuality(it, selectedQuality) }
                    ?: selectedStream
                    ?: filteredStreams.firstOrNull()
            } else if (fallbackHasMultipleQuality) {
                // When the server lists give nothing, the same cascade repeats on the fallback
                // streams, with lastStream taking the primary stream's place.
                fallbackStreams.firstOrNull { PlayerTrackDialogs.matchesQuality(it, selectedQuality) }
                    ?: lastStream
                    ?: fallbackStreams.firstOrNull()
            } else if (lastStream != null && lastStream.format.equals("dash", ignoreCase = true)) {
                lastStream
            } else if (fallbackStreams.isNotEmpty()) {
                fallbackStreams.firstOrNull { PlayerTrackDialogs.matchesQuality(it, selectedQuality) }
                    ?: lastStream
                    ?: fallbackStreams.firstOrNull()
            } else if (!preferLocal && streamCandidates != null && streamCandidates.isNotEmpty()) {
                // Without preferLocal, a candidate matching the quality is used, else the first
                // candidate.
                streamCandidates.firstOrNull { PlayerTrackDialogs.matchesQuality(it, selectedQuality) }
                    ?: streamCandidates[0]
            } else if (streamCandidates != null && streamCandidates.isNotEmpty()) {
                // With preferLocal, the candidate is picked by position; a hidden spinner without
                // useSeasonList gives index 0, and an out-of-range index gives null.
                streamCandidates.getOrNull(
                    if (useSeasonList) {
                        episodePosition.element
                    } else {
                        if (episodeSpinner.visibility == View.VISIBLE) episodeSpinner.selectedItemPosition
                        else 0
                    }
                )
            } else null
        // If the cascade found nothing, the primary stream and then lastStream are tried; the
        // result can still be null and is passed on as it is.
        val selectedStreamUrl =
            selectedStreamToUse
                ?: selectedStream
                ?: lastStream
        // A quality label with no parsable height gives 0.
        val maxHeight = parseHeight(selectedQuality) ?: 0
        val safeVideoTitle = if (videoTitle.isBlank()) "Video" else videoTitle
        val normalizedExtraInfo = extraInfo.trim()
        Toast.makeText(owner.activity, "Memproses unduhan...", Toast.LENGTH_SHORT).show()
        downloadDialog.dismiss()
        // Everything the coroutine needs is computed above on the click thread, so the
        // IO-dispatcher work never reads the widgets of the dismissed dialog.
        CoroutineScope(Dispatchers.IO).launch {
            owner.startEpisodeDownloads(
                showTitle,
                baseUrl,
                selectedEpisodes,
                mimeType,
                startIndex,
                endIndex,
                selectedIds,
                withSubtitle,
                subtitles,
                selectedStreamUrl,
                safeVideoTitle,
                selectedQuality,
                fileName,
                normalizedExtraInfo,
                downloadMode,
                maxHeight,
                headers,
                extraItems,
                extraFiles,
                resolver
            )
        }
    }
}
