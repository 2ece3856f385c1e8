/*
 * Builds the player's pickers and settings dialogs for video quality, subtitle track, subtitle
 * style, audio track and episode downloads, each in a D-pad TV form and a touch form. The
 * companion functions hold the shared logic: grouping streams into servers by host or extractor,
 * choosing which quality labels to offer and which is current, spotting HLS and DASH URLs, and
 * naming episodes, languages and colors. Each dialog keeps its state in Ref holders handed to its
 * listeners, so a later save or download step sees their changes. Subtitle style goes through the
 * "video_prefs" preferences and onChanged.
 */
package app.player.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.media3.common.C
import androidx.recyclerview.widget.RecyclerView
import app.auth.DialogShowListener
import app.auth.canExtract
import app.auth.isDirectPlayable
import app.extractor.ExtractorManager
import app.extractor.ExtractorStream
import app.player2.PlayerSubtitle
import app.player2.VideoPlayerManager
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.data.model.UnifiedSeason
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.widget.OutlineTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.net.URI
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import app.extractor.ExtractorStream as ExtractorQuality
import app.player2.PlayerSubtitle as ExternalSubtitle
import app.player.ui.DownloadServerOption as ServerOption
import app.player.ui.DownloadEpisodeModel as EpisodeItem
import app.player.ui.CenterViewRunnable as ColorThumbUpdater
import app.player.ui.EpisodeAdapter as EpisodeSelectionAdapter
import app.player.ui.SubtitleTrackOption as SubtitleOption
import app.player.ui.SubtitleStyleClickListener as SubtitleRowClickListener
import app.player.ui.ToggleEditClickListener as SubtitleBoldClickListener
import app.player.ui.SubtitleDialogClickListener as SubtitleSaveClickListener
import app.player.ui.ResizeContentTask as SubtitleLayoutAdjuster
import app.player.ui.DismissAndInvokeClickListener as DialogActionClickListener
import app.player.ui.DismissAndPassValueClickListener as OptionClickListener
import app.player.ui.NoOpClickListener as ConsumeClickListener
import app.player.ui.DownloadServerOption
import app.player.ui.DownloadEpisodeModel
import app.player.ui.EpisodeAdapter
import app.player.ui.DismissAndInvokeClickListener


// The first commit's names of the download option, episode row and player members used here.
private val DownloadServerOption.stream get() = primaryStream
/**
 * Reads and writes go straight through to isSelected, so the row has a single selection flag
 * whichever name is used.
 */
private var DownloadEpisodeModel.selected: Boolean
    get() = isSelected
    set(value) {
        isSelected = value
    }
/**
 * Thin aliases over the manager's getters; the subtitle label is nullable and callers turn null
 * into an empty key.
 */
private fun VideoPlayerManager.currentSubtitleLabel(): String? = getSubtitleLabel()
private fun VideoPlayerManager.audioTracks() = getAudioTracks()

/**
 * Holds no player state of its own: activity supplies episodes, streams and preferences,
 * playerManager supplies tracks, and the lambdas report back. onChanged runs after a subtitle
 * style is saved, and externalSubtitleTracks is called each time the subtitle picker opens, so the
 * list reflects the subtitles known at that moment.
 */
class PlayerTrackDialogs(
    val activity: PlayerActivity,
    val playerManager: VideoPlayerManager,
    val onChanged: () -> Unit,
    val onSubtitleSelected: (Any?) -> Any?,
    val onExtraAction: () -> Unit,
    private val externalSubtitleTracks: () -> List<ExternalSubtitle>
) {

    // Paired by index with sizeValues, 12 entries each. Preferences store the value, not the
    // index, and badNames maps a saved value back to the nearest index.
    val sizeLabels = arrayOf(
        "Sangat Kecil", "Kecil", "Normal", "Besar", "Besar +10%", "Besar +20%", "Besar +30%",
        "Besar +40%", "Besar +50%", "Besar +100%", "Besar +200%", "Besar +300%"
    )
    // Subtitle sizes in the same order as sizeLabels; index 2 (21) is what a missing preference
    // maps to. The previews scale these down, so the saved size and the preview size differ.
    val sizeValues = floatArrayOf(15f, 18f, 21f, 24f, 27f, 30f, 33f, 36f, 40f, 50f, 75f, 100f)
    // Index 3 is the only choice that shows the outline row and gives the preview an outline; 1
    // gives a black background and 2 a drop shadow.
    val backgroundLabels = arrayOf("Tanpa Latar", "Latar Hitam", "Bayangan", "Outline")
    val outlineLabels = arrayOf("Tipis", "Normal", "Tebal", "Sangat Tebal", "Max")
    // Paired by index with subtitleHeightValues; the touch preview splits these six into thirds
    // for top, centre and bottom placement.
    val positionLabels = arrayOf("Tengah", "Lebih Naik", "Naik", "Agak Naik", "Sedikit Naik", "Default")
    private val enabledColor = Color.parseColor("#32D583")
    private val disabledColor = Color.parseColor("#F04438")
    // Used when no height is stored; it equals the last entry of subtitleHeightValues, so the
    // default position index is 5.
    val subtitleHeightDefault = 0.08f
    // Heights in the same order as positionLabels, from 0.5 down to 0.08; eqSizeHeights maps a
    // saved height back to the nearest index.
    val subtitleHeightValues = floatArrayOf(0.5f, 0.38f, 0.28f, 0.2f, 0.14f, 0.08f)
    // Named swatches for colorName; -1 is opaque white as an ARGB int, the same value used as the
    // default subtitle color.
    private val subtitleColorOptions = listOf(
        SubtitleColorOption("Putih", -1),
        SubtitleColorOption("Kuning", Color.parseColor("#FFE082")),
        SubtitleColorOption("Cyan", Color.parseColor("#8FE9FF")),
        SubtitleColorOption("Hijau", Color.parseColor("#A5D6A7")),
        SubtitleColorOption("Merah", Color.parseColor("#FF8A80")),
        SubtitleColorOption("Pink", Color.parseColor("#F8BBD0"))
    )

    companion object {
        // Collapses every whitespace run to one space and trims; null or all-space input gives
        // null. Example: "  Ep 1\t-  Intro " becomes "Ep 1 - Intro".
        fun subtitleNormalizedLabel(value: String?): String? {
            if (value != null) {
                val normalized = value.replace(Regex("\\s+"), " ").trim()
                if (normalized.isNotEmpty()) {
                    return normalized
                }
            }
            return null
        }

        // Rebuilds the quality list for the current server and keeps the user's choice when it
        // still exists. The label to keep is chosen in order: preferredLabel, the label at
        // selectedIndex, fallbackLabel, then "Auto (Best)". It is matched against the new list
        // through normalizeQuality; no match selects index 0. The Refs are updated before the
        // adapter, so they already hold the new list when the spinner is reset.
        fun refreshQualityOptions(
            labels: Ref.ObjectRef<List<String>>,
            selectedIndex: Ref.IntRef,
            fallbackLabel: String?,
            selectedLabelView: Ref.ObjectRef<TextView?>,
            adapter: Ref.ObjectRef<ArrayAdapter<String>?>,
            servers: List<ServerOption>,
            serverIndex: Ref.IntRef,
            extractorQualities: List<ExtractorQuality>?,
            stream: UnifiedStream?,
            extractor: ExtractorManager,
            dialogs: PlayerTrackDialogs,
            heights: List<Int>,
            fallbackStreams: List<UnifiedStream>,
            provider: String?,
            streams: List<UnifiedStream>?,
            allowPresetQualities: Boolean,
            spinner: Spinner,
            preferredLabel: String?
        ) {
            val current = preferredLabel
                ?: labels.element.getOrNull(selectedIndex.element)
                ?: fallbackLabel
                ?: "Auto (Best)"
            val rebuilt = buildQualityLabels(
                servers, serverIndex, extractorQualities, stream, extractor, dialogs,
                heights, fallbackStreams, provider, streams, allowPresetQualities
            )
            labels.element = rebuilt
            // Kept non-empty because the lines below index into the list at resolvedIndex.
            if (rebuilt.isEmpty()) {
                labels.element = listOf("Auto (Best)")
            }
            // Comparing normalized forms lets the old choice survive formatting differences
            // between the old and new lists; a blank current label normalizes to "DEFAULT".
            val index = labels.element.indexOfFirst { label ->
                normalizeQuality(label) == normalizeQuality(current)
            }
            val resolvedIndex = if (index < 0) 0 else index
            selectedIndex.element = resolvedIndex
            // The visible label carries the "> " marker; when the view Ref holds null only the
            // spinner is updated.
            selectedLabelView.element?.text = withSelectionMarker(labels.element[resolvedIndex])
            val qualityAdapter = adapter.element
            if (qualityAdapter != null) {
                qualityAdapter.clear()
                qualityAdapter.addAll(labels.element)
                qualityAdapter.notifyDataSetChanged()
                // false skips the selection animation; the resolved index is used even when the
                // old label vanished and 0 was chosen.
                spinner.setSelection(selectedIndex.element, false)
            }
        }

        // Picks the URL that identifies the stream for grouping: the plain url, or the master
        // playlist URL for non-DASH HLS streams that have a non-blank one. An exception while
        // reading url leaves it null, and that null is returned unless the HLS branch replaces it.
        fun resolveErrorMessage(stream: UnifiedStream?): String? {
            if (stream == null) return null
            var url = runCatching { stream.url }.getOrNull()
            if (!stream.format.equals("dash", ignoreCase = true) && isHlsStream(stream)) {
                val masterUrl = stream.masterUrl
                if (masterUrl != null && !masterUrl.isBlank()) {
                    url = masterUrl
                }
            }
            return url
        }

        // Prefers a non-blank season title; otherwise a 1-based number from the 0-based index, so
        // index 1 gives "Season 2". Null when both are missing.
        fun seasonLabel(seasonIndex: Int?, seasonTitle: String?): String? {
            if (seasonTitle != null && !seasonTitle.isBlank()) {
                return seasonTitle
            }
            if (seasonIndex != null) {
                return "Season " + (seasonIndex + 1)
            }
            return null
        }

        // Returns the streams whose qualities the picker lists for the server at index, trying in
        // order: streams sharing the server's group key with more than one quality; all DASH
        // streams when the server is DASH and the provider matches the named one or at most one
        // DASH server exists; same-format streams when this is the only server and it has at most
        // one stream; finally the server's own streams. An out-of-range index or a server without
        // streams gives an empty list.
        fun qualityStreamsForServer(
            servers: List<ServerOption>,
            streams: List<UnifiedStream>?,
            extractor: ExtractorManager,
            dialogs: PlayerTrackDialogs,
            provider: String?,
            index: Int
        ): List<UnifiedStream> {
            val server = servers.getOrNull(index)
            if (server != null) {
                val stream = server.stream
                val serverStreams = server.streamOptions
                if (serverStreams.isNotEmpty()) {
                    val grouped = qualityStreamsForGroup(extractor, dialogs, stream, streams ?: emptyList())
                    if (grouped.isNotEmpty()) {
                        return grouped
                    }
                    val current = servers.getOrNull(index)
                    // This merges qualities across DASH streams that would each look like a
                    // single-quality server. provider is compared ignoring case, and a null
                    // provider never matches.
                    val dashStreams = if (current != null && current.stream.format.equals("dash", ignoreCase = true)) {
                        val dashServers = servers.count { option -> option.stream.format.equals("dash", ignoreCase = true) }
                        if (provider.equals("bstation", ignoreCase = true) || dashServers <= 1) {
                            val candidates = (streams ?: emptyList()).filter { candidate ->
                                candidate.format.equals("dash", ignoreCase = true) && hasQuality(dialogs, candidate)
                            }
                            // Two or more distinct real qualities are needed; a single quality
                            // offers no choice, so the list is dropped.
                            if (distinctQualities(dialogs, candidates).size > 1) {
                                // Sorted by height parsed from quality, highest first, with a
                                // missing height counting as 0, inside StreamComparator together
                                // with dialogs.
                                candidates.sortedWith(StreamComparator(compareByDescending<UnifiedStream> { parseHeight(it.quality ?: "") ?: 0 }, dialogs, 1))
                            } else {
                                emptyList()
                            }
                        } else {
                            emptyList()
                        }
                    } else {
                        emptyList()
                    }
                    if (dashStreams.isNotEmpty()) {
                        return dashStreams
                    }
                    // Only when the whole title has one server holding at most one stream are
                    // other same-format streams borrowed; with several servers each keeps its own
                    // list.
                    if (serverStreams.size <= 1 && servers.size <= 1) {
                        val sameFormat = (streams ?: emptyList()).filter { candidate ->
                            candidate.format.equals(stream.format, ignoreCase = true) && hasQuality(dialogs, candidate)
                        }
                        if (distinctQualities(dialogs, sameFormat).size > 1) {
                            return sameFormat.sortedWith(StreamComparator(compareByDescending<UnifiedStream> { parseHeight(it.quality ?: "") ?: 0 }, dialogs, 1))
                        }
                    }
                    return serverStreams
                }
            }
            return emptyList()
        }

        // A stream counts as HLS only with a non-blank masterUrl plus either an "m3u8" format or
        // an HLS marker in the master or plain URL. Example: format "m3u8" with no masterUrl is
        // not HLS here.
        fun isHlsStream(stream: UnifiedStream): Boolean {
            val url = runCatching { stream.url }.getOrNull()
            val masterUrl = stream.masterUrl
            return masterUrl != null && !masterUrl.isBlank() &&
                (stream.format.equals("m3u8", ignoreCase = true) ||
                    readSelectedUrl(stream.masterUrl) ||
                    readSelectedUrl(url))
        }

        // updating is raised while the checkbox is changed in code and lowered afterwards, so a
        // checked-change listener reading it can tell this from a user tap. With no episodes the
        // box is disabled and unchecked; otherwise it is checked only when every episode is
        // selected.
        fun updateSelectAllState(
            updating: Ref.BooleanRef,
            items: Ref.ObjectRef<List<EpisodeItem>>,
            selectAllCheckbox: CheckBox
        ) {
            updating.element = true
            val empty = items.element.isEmpty()
            selectAllCheckbox.isEnabled = !empty
            selectAllCheckbox.isChecked = !empty && items.element.all { episode -> episode.selected }
            updating.element = false
        }

        // Counts selected rows; an empty list gives 0.
        fun saveDownloadsForProvider(episodes: ArrayList<EpisodeItem>): Int {
            return episodes.count { episode -> episode.selected }
        }

        // A null or unmatched label falls back to index 0, and labels are compared after
        // formatQualityLabel on both sides. An empty label list also gives 0, which the dialogs
        // clamp later.
        fun indexOfQuality(selectedLabel: String?, labels: List<String>): Int {
            if (labels.isNotEmpty() && selectedLabel != null) {
                // Any auto entry maps to the first option.
                if (selectedLabel.trim().startsWith("AUTO", ignoreCase = true)) {
                    return 0
                }
            }
            val index = labels.indexOfFirst { label ->
                formatQualityLabel(label) == formatQualityLabel(selectedLabel)
            }
            return if (index < 0) 0 else index
        }

        @JvmStatic
        fun updateColorPicker(paletteView: View, thumbView: View, swatchView: View, preview: OutlineTextView, hsv: FloatArray) {
            val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
            val layers = arrayOf<Drawable>(
                ColorDrawable(hueColor),
                GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(-1, 0)),
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, -16777216))
            )
            paletteView.background = LayerDrawable(layers)
            paletteView.post(ColorThumbUpdater(paletteView, hsv, thumbView, 1))
            // HSVToColor gives an opaque color; for example hsv {0, 1, 1} is pure red.
            val color = Color.HSVToColor(hsv)
            // A GradientDrawable background is recolored in place, keeping its shape; any other
            // background is replaced with a flat color.
            val swatchBackground = swatchView.background as? GradientDrawable
            if (swatchBackground != null) {
                swatchBackground.setColor(color)
            } else {
                swatchView.setBackgroundColor(color)
            }
            preview.setTextColor(color)
        }

        @JvmStatic
        fun refreshColorPicker(paletteView: View, thumbView: View, swatchView: View, preview: OutlineTextView, hsv: FloatArray) {
            val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
            val layers = arrayOf<Drawable>(
                ColorDrawable(hueColor),
                GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(-1, 0)),
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, -16777216))
            )
            paletteView.background = LayerDrawable(layers)
            paletteView.post(ColorThumbUpdater(paletteView, hsv, thumbView, 0))
            val color = Color.HSVToColor(hsv)
            val swatchBackground = swatchView.background as? GradientDrawable
            if (swatchBackground != null) {
                swatchBackground.setColor(color)
            } else {
                swatchView.setBackgroundColor(color)
            }
            preview.setTextColor(color)
        }

        // Shows the current choices as text and restyles the touch preview to match. Every preview
        // effect is reset first and then the background choice adds its own, so switching from
        // shadow to outline leaves no shadow behind. Text size is 84% of the saved size held to
        // 16..34 sp: index 2 (21) gives 17.64 sp, index 11 (100) is capped at 34. Each index must
        // be in range for its array, or the lookup throws.
        fun updateSubtitlePreview(
            sizeView: TextView,
            dialogs: PlayerTrackDialogs,
            sizeIndex: Ref.IntRef,
            backgroundView: TextView,
            backgroundIndex: Ref.IntRef,
            outlineView: TextView,
            outlineIndex: Ref.IntRef,
            positionView: TextView,
            positionIndex: Ref.IntRef,
            boldView: TextView,
            bold: Ref.BooleanRef,
            colorView: TextView,
            color: Ref.IntRef,
            helperView: TextView,
            outlineRow: View,
            preview: OutlineTextView
        ) {
            sizeView.text = dialogs.sizeLabels[sizeIndex.element]
            backgroundView.text = dialogs.backgroundLabels[backgroundIndex.element]
            outlineView.text = dialogs.outlineLabels[outlineIndex.element]
            val positionLabels = dialogs.positionLabels
            positionView.text = positionLabels[positionIndex.element]
            boldView.text = if (bold.element) "Aktif" else "Nonaktif"
            colorView.text = dialogs.colorName(color.element)
            colorView.setTextColor(color.element)
            helperView.text = "Catatan: beberapa subtitle ASS mungkin tidak ikut berubah."
            // Visibility 0 is VISIBLE and 8 is GONE; the outline row appears only for background
            // index 3.
            outlineRow.visibility = if (backgroundIndex.element == 3) 0 else 8
            val textSize = (dialogs.sizeValues[sizeIndex.element] * 0.84f).coerceIn(16f, 34f)
            val position = positionIndex.element
            // With six positions topCount is 2 and middleEnd is 4: indices 0-1 pin the preview to
            // the top (48), 2-3 centre it vertically (16) and 4-5, including the default 5, sit at
            // the bottom (80).
            val topCount = positionLabels.size / 3
            val middleEnd = positionLabels.size * 2 / 3
            val verticalGravity = if (position >= 0 && position < topCount) {
                48
            } else if (topCount <= position && position < middleEnd) {
                16
            } else {
                80
            }
            preview.text = "Subtitle akan terlihat seperti ini"
            // Or-ing in 1 adds horizontal centring to the vertical gravity.
            preview.gravity = verticalGravity or 1
            // Unit 2 is scaled pixels.
            preview.setTextSize(2, textSize)
            preview.typeface = if (bold.element) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            preview.setTextColor(color.element)
            // A translucent white backdrop keeps white text visible in the preview when no
            // background is chosen; background 1 replaces it with black.
            preview.setBackgroundColor(Color.parseColor("#66FFFFFF"))
            preview.setShadowLayer(0f, 0f, 0f, 0)
            preview.setOutlineWidth(0f)
            when (backgroundIndex.element) {
                1 -> preview.setBackgroundColor(-16777216)
                2 -> preview.setShadowLayer(4f, 2f, 2f, -16777216)
                3 -> preview.setOutlineWidth(dialogs.outlineSizeDp(outlineIndex.element))
            }
        }

        // Stores size and height as values rather than indices, and background, outline and color
        // as they are, then notifies the owner and closes. apply() updates the in-memory
        // preferences at once, so onChanged already reads the new style while the disk write
        // happens later.
        fun saveSubtitleStyle(
            preferences: SharedPreferences,
            dialogs: PlayerTrackDialogs,
            sizeIndex: Ref.IntRef,
            backgroundIndex: Ref.IntRef,
            bold: Ref.BooleanRef,
            positionIndex: Ref.IntRef,
            outlineIndex: Ref.IntRef,
            color: Ref.IntRef,
            dialog: Dialog
        ) {
            preferences.edit()
                .putFloat("sub_size", dialogs.sizeValues[sizeIndex.element])
                .putInt("sub_bg", backgroundIndex.element)
                .putBoolean("sub_bold", bold.element)
                .putFloat("sub_height", dialogs.subtitleHeightValues[positionIndex.element])
                .putInt("sub_outline_size", outlineIndex.element)
                .putInt("sub_color", color.element)
                .apply()
            dialogs.onChanged()
            dialog.dismiss()
        }

        // Extractable streams group by their exact trimmed URL; others by URL host, or by the
        // trimmed URL when the host is missing or the URL fails to parse. Unlike streamGroupKey,
        // format is not part of the key and the host is not lower-cased.
        fun serverGroupKey(stream: UnifiedStream, extractor: ExtractorManager): String {
            if (stream.canExtract(extractor)) {
                return "extractor|" + stream.url.trim()
            }
            var host = ""
            try {
                val uriHost = URI(stream.url).host
                if (uriHost != null) {
                    host = uriHost
                }
            } catch (e: Exception) {
            }
            return "direct|" + (if (host.isEmpty()) stream.url.trim() else host)
        }

        // TV twin of updateSubtitlePreview: same labels and background handling, but text size is
        // 82% of the saved size held to 18..32 sp and the preview's gravity is left as the layout
        // sets it. Example: size index 0 (15) gives 12.3, raised to 18.
        fun updateTvSubtitlePreview(
            sizeView: TextView,
            dialogs: PlayerTrackDialogs,
            sizeIndex: Ref.IntRef,
            backgroundView: TextView,
            backgroundIndex: Ref.IntRef,
            outlineView: TextView,
            outlineIndex: Ref.IntRef,
            positionView: TextView,
            positionIndex: Ref.IntRef,
            boldView: TextView,
            bold: Ref.BooleanRef,
            colorView: TextView,
            color: Ref.IntRef,
            helperView: TextView,
            outlineRow: View,
            preview: OutlineTextView
        ) {
            sizeView.text = dialogs.sizeLabels[sizeIndex.element]
            backgroundView.text = dialogs.backgroundLabels[backgroundIndex.element]
            outlineView.text = dialogs.outlineLabels[outlineIndex.element]
            positionView.text = dialogs.positionLabels[positionIndex.element]
            boldView.text = if (bold.element) "Aktif" else "Nonaktif"
            colorView.text = dialogs.colorName(color.element)
            colorView.setTextColor(color.element)
            helperView.text = "Catatan: beberapa subtitle ASS mungkin tidak ikut berubah."
            outlineRow.visibility = if (backgroundIndex.element == 3) 0 else 8
            val textSize = (dialogs.sizeValues[sizeIndex.element] * 0.82f).coerceIn(18f, 32f)
            preview.text = "Subtitle akan terlihat seperti ini"
            preview.setTextSize(2, textSize)
            preview.typeface = if (bold.element) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            preview.setTextColor(color.element)
            preview.setBackgroundColor(Color.parseColor("#66FFFFFF"))
            preview.setShadowLayer(0f, 0f, 0f, 0)
            preview.setOutlineWidth(0f)
            when (backgroundIndex.element) {
                1 -> preview.setBackgroundColor(-16777216)
                2 -> preview.setShadowLayer(4f, 2f, 2f, -16777216)
                3 -> preview.setOutlineWidth(dialogs.outlineSizeDp(outlineIndex.element))
            }
        }

        // Blank or null gives "DEFAULT", which readServerLabel treats as no real quality. A label
        // with a parenthesis and a parseable height, such as "4K (2160p)", is kept verbatim so it
        // still matches the preset lists; anything else goes through formatQualityLabel.
        fun normalizeQuality(rawQuality: String?): String {
            val trimmed = rawQuality?.trim() ?: ""
            if (trimmed.isBlank()) {
                return "DEFAULT"
            }
            if (trimmed.contains("(") && parseHeight(trimmed) != null) {
                return trimmed
            }
            return formatQualityLabel(trimmed)
        }

        // True when there is more than one playable source, or a single one that needs the
        // extractor. Direct-playable streams count as servers; a non-extractable stream whose host
        // was already seen is skipped, while extractable streams and streams without a host always
        // count. Example: two direct streams on the same host count once and neither is
        // extractable, so the result is false. A fresh ExtractorManager is made per call.
        fun availableQualityLabels(streams: List<UnifiedStream>?): Boolean {
            if (streams != null && streams.isNotEmpty()) {
                val extractor = ExtractorManager()
                val candidates = streams.filter { stream -> stream.isDirectPlayable(extractor) }
                if (candidates.isNotEmpty()) {
                    val hosts = LinkedHashSet<String>()
                    var serverCount = 0
                    for (stream in candidates) {
                        if (!stream.canExtract(extractor)) {
                            val host = try {
                                URI(stream.url).host ?: ""
                            } catch (e: Exception) {
                                ""
                            }
                            if (host.isNotEmpty() && !hosts.add(host)) {
                                continue
                            }
                        }
                        serverCount++
                    }
                    if (serverCount <= 1) {
                        return candidates.any { stream -> stream.canExtract(extractor) }
                    }
                    return true
                }
            }
            return false
        }

        // True when the label names no concrete quality: blank, default, auto, adaptive or source
        // after normalizing and lower-casing. A null label normalizes to "DEFAULT" and so returns
        // true.
        fun readServerLabel(quality: String?): Boolean {
            val normalizedLabel = normalizeQuality(quality).trim().lowercase(Locale.ROOT)
            return normalizedLabel.isBlank() ||
                normalizedLabel == "default" ||
                normalizedLabel == "auto" ||
                normalizedLabel == "adaptive" ||
                normalizedLabel == "source"
        }

        // Maps a language code or name to an English language name. The key is the lower-cased
        // text before the last underscore and then before the last space, so "en_US" gives "en"
        // and "English Forced" gives "english", both English. Unknown keys, such as "brazilian"
        // from "Brazilian Portuguese", give null; "zh-cn" keeps its hyphen and is listed as a key
        // of its own.
        fun subtitleBaseLanguageName(value: String?): String? {
            val key = value
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.substringBeforeLast('_')
                ?.substringBeforeLast(' ')
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            return when (key) {
                "spanish", "es", "spa" -> "Spanish"
                "english", "en", "eng" -> "English"
                "korean", "ko", "kr", "kor" -> "Korean"
                "japanese", "ja", "jpn" -> "Japanese"
                "indonesia", "id", "indonesian" -> "Indonesian"
                "ms", "may", "msa", "malay" -> "Malay"
                "po", "pt", "por", "portuguese" -> "Portuguese"
                "th", "tha", "thai" -> "Thai"
                "vi", "vie", "vietnamese" -> "Vietnamese"
                "zh", "chs", "cht", "cmn", "zho", "guoyu", "zh-cn", "zh-tw", "mandarin" -> "Mandarin"
                else -> null
            }
        }

        // Case- and padding-insensitive key for comparing subtitle labels; null becomes "", which
        // the picker treats as no label.
        fun subtitleQualityKey(value: String?): String =
            value?.trim()?.lowercase(Locale.ROOT) ?: ""

        // True when the streams offer a real choice: two or more distinct non-server qualities, or
        // exactly one when no heights are known to offer instead. Example: qualities "720p",
        // "720p" and "auto" leave one real quality, so the answer depends on heights being empty.
        // && binds tighter than || in the test.
        fun hasQualityChoices(streams: List<UnifiedStream>, heights: List<Int>): Boolean {
            if (streams.isNotEmpty()) {
                val qualities = streams
                    .map { stream -> normalizeQuality(stream.quality) }
                    .distinct()
                    .filter { quality -> !readServerLabel(quality) }
                if (qualities.size > 1 || qualities.size == 1 && heights.isEmpty()) {
                    return true
                }
            }
            return false
        }

        // Switches the download grid to another season. Disabled calls do nothing; otherwise the
        // index is clamped into range, the adapter gets that season's rows and loses any drag
        // range, the list scrolls to the top and the select-all box is recomputed. Selection flags
        // live on the row objects, so picks made in other seasons remain.
        fun selectSeason(
            enabled: Boolean,
            seasons: List<SeasonGroup>,
            seasonIndex: Ref.IntRef,
            items: Ref.ObjectRef<List<EpisodeItem>>,
            adapter: EpisodeSelectionAdapter,
            recycler: RecyclerView,
            seasonLabelView: Ref.ObjectRef<TextView?>,
            updating: Ref.BooleanRef,
            selectAllCheckbox: CheckBox,
            index: Int
        ) {
            if (!enabled) {
                return
            }
            val clamped = index.coerceIn(0, seasons.lastIndex)
            seasonIndex.element = clamped
            val episodes = seasons[clamped].episodes
            items.element = episodes
            adapter.episodes = episodes
            adapter.selectionRange = null
            adapter.notifyDataSetChanged()
            adapter.reportSelectedCount()
            recycler.scrollToPosition(0)
            seasonLabelView.element?.text = withSelectionMarker(seasons[clamped].label)
            updateSelectAllState(updating, items, selectAllCheckbox)
        }

        // Distinct normalized qualities without blank, default, auto, adaptive or source labels,
        // in first-seen order.
        fun distinctQualities(dialogs: PlayerTrackDialogs, streams: List<UnifiedStream>): List<String> {
            return streams
                .map { stream -> normalizeQuality(stream.quality) }
                .distinct()
                .filter { quality -> !readServerLabel(quality) }
        }

        // Streams sharing stream's streamGroupKey that carry a real quality, highest first, but
        // only when they span more than one normalized quality; otherwise empty. A null stream or
        // one without a key also gives empty.
        fun qualityStreamsForGroup(
            extractor: ExtractorManager,
            dialogs: PlayerTrackDialogs,
            stream: UnifiedStream?,
            streams: List<UnifiedStream>
        ): List<UnifiedStream> {
            if (stream != null) {
                val key = streamGroupKey(stream, extractor)
                if (key != null) {
                    val matching = streams.filter { candidate ->
                        streamGroupKey(candidate, extractor) == key && hasQuality(dialogs, candidate)
                    }
                    if (matching.map { candidate -> normalizeQuality(candidate.quality) }.distinct().size > 1) {
                        return matching.sortedWith(StreamComparator(compareByDescending<UnifiedStream> { parseHeight(it.quality ?: "") ?: 0 }, dialogs, 0))
                    }
                }
            }
            return emptyList()
        }

        // Picks the quality labels from the first source that yields any: extractor qualities
        // (when the server uses them, there is no current stream, or it is extractable); the
        // server's streams; the fallback streams; known heights; a fixed list for one named
        // provider (exact case); a fixed list without Auto when streams exist and presets are
        // allowed; finally "Auto (Best)" alone. Example: no stream qualities and heights [1080,
        // 720] give "Auto (Best)", "1080p", "720p". Every path returns a non-empty list.
        fun buildQualityLabels(
            servers: List<ServerOption>,
            serverIndex: Ref.IntRef,
            extractorQualities: List<ExtractorQuality>?,
            stream: UnifiedStream?,
            extractor: ExtractorManager,
            dialogs: PlayerTrackDialogs,
            heights: List<Int>,
            fallbackStreams: List<UnifiedStream>,
            provider: String?,
            streams: List<UnifiedStream>?,
            allowPresetQualities: Boolean
        ): List<String> {
            val server = servers.getOrNull(serverIndex.element)
            val serverStreams = qualityStreamsForServer(servers, streams, extractor, dialogs, provider, serverIndex.element)
            // && binds tighter than ||, so the parenthesis reads: server uses extractor qualities,
            // or stream is null, or stream can be extracted.
            if (extractorQualities != null && extractorQualities.isNotEmpty() &&
                (server != null && server.usesExtractorQualities || stream == null || stream.canExtract(extractor))
            ) {
                val labels = extractorQualities
                    .map { quality -> normalizeQuality(quality.quality) }
                    .distinct()
                    .filter { label -> !readServerLabel(label) }
                if (labels.isNotEmpty()) {
                    return labels
                }
            }
            if (serverStreams.isNotEmpty()) {
                val labels = distinctQualities(dialogs, serverStreams)
                if (hasQualityChoices(serverStreams, heights) && labels.isNotEmpty()) {
                    return labels
                }
            }
            if (fallbackStreams.isNotEmpty()) {
                val labels = distinctQualities(dialogs, fallbackStreams)
                if (hasQualityChoices(fallbackStreams, heights) && labels.isNotEmpty()) {
                    return labels
                }
            }
            if (heights.isNotEmpty()) {
                return listOf("Auto (Best)") + heights.map { height -> "${height}p" }
            }
            if (provider == "Dramawave") {
                return listOf("Auto (Highest)", "4K (2160p)", "1080p", "720p", "480p", "360p")
            }
            if (streams != null && streams.isNotEmpty() && allowPresetQualities) {
                return listOf("4K (2160p)", "1080p", "720p", "480p", "360p")
            }
            return listOf("Auto (Best)")
        }

        // Key that merges streams into one server. Extractable streams key on "iframe|" plus the
        // trimmed URL. Others key on the lower-cased format (blank becomes "direct") plus the
        // lower-cased host of the URL from resolveErrorMessage, or that URL itself when it has no
        // host. Example: format "HLS" with host "cdn" gives "hls|cdn". A null stream or unreadable
        // URL gives null.
        fun streamGroupKey(stream: UnifiedStream?, extractor: ExtractorManager): String? {
            if (stream != null) {
                if (stream.canExtract(extractor)) {
                    val url = runCatching { stream.url }.getOrNull()
                    return "iframe|" + (url ?: "").trim()
                }
                var format = stream.format?.trim()?.lowercase(Locale.ROOT) ?: ""
                if (format.isBlank()) {
                    format = "direct"
                }
                val playbackUrl = resolveErrorMessage(stream)
                if (playbackUrl != null) {
                    val host = runCatching { URI(playbackUrl).host?.lowercase(Locale.ROOT) }.getOrNull() ?: ""
                    return if (!host.isBlank()) "$format|$host" else "$format|${playbackUrl.trim()}"
                }
            }
            return null
        }

        fun serverLabel(dialogs: PlayerTrackDialogs, stream: UnifiedStream, index: Int, streams: List<UnifiedStream>): String {
            val isDash = stream.format.equals("dash", ignoreCase = true)
            var name = "Bstation"
            var qualitySuffix = ""
            if (!isDash) {
                val server = stream.server?.trim() ?: ""
                if (server.isNotEmpty()) {
                    name = server
                } else {
                    val url = stream.url
                    if (!url.isNullOrEmpty()) {
                        name = try {
                            val host = URI(url).host
                            val firstPart = (host ?: url)
                                .removePrefix("www.")
                                .removePrefix("m.")
                                .split(".")
                                .firstOrNull()
                            if (firstPart != null) {
                                if (firstPart.isNotEmpty()) {
                                    firstPart[0].toString().uppercase(Locale.ROOT) + firstPart.substring(1)
                                } else {
                                    firstPart
                                }
                            } else {
                                "Server " + (index + 1)
                            }
                        } catch (e: Exception) {
                            "Server " + (index + 1)
                        }
                    }
                }
            }
            val typeSuffix = if (stream.format.equals("dash", ignoreCase = true)) {
                " (DASH)"
            } else if (isHlsStream(stream)) {
                " (HLS)"
            } else {
                ""
            }
            if (streams.size == 1 && !isAdaptiveStream(stream)) {
                val quality = stream.quality
                if (!quality.isNullOrEmpty() && !stream.quality.equals("Auto", ignoreCase = true)) {
                    qualitySuffix = " (" + normalizeQuality(stream.quality) + ")"
                }
            }
            return name + typeSuffix + qualitySuffix
        }

        // Prefixes "> " to mark the current choice, as done for the quality and season label
        // views.
        fun withSelectionMarker(label: String?): String = "> $label"

        // Turns an episode into a download row. The short label is the normalized title's part
        // before " - ", or the whole title only when it looks like an episode code such as "12" or
        // "EP12v2": "E05 - Return" gives "E05", "Pilot" gives none. Without one it is the display
        // label, or "S2E5" style when the number repeats and a season index is known, else the
        // title. The full title falls back to "Episode n", led by the season label when the number
        // repeats.
        fun toEpisodeItem(
            duplicateNumbers: Set<Int>,
            episode: UnifiedEpisode,
            seasonIndex: Int?,
            seasonTitle: String?
        ): EpisodeItem {
            val number = episode.number
            var title = episode.title
            // The replacement is only used by the last label fallback; the parsing below still
            // reads the original title.
            if (title.isBlank()) {
                title = "Ep " + episode.displayLabel
            }
            val normalizedTitle = subtitleNormalizedLabel(episode.title)
            var label: String? = null
            if (normalizedTitle != null) {
                val separator = normalizedTitle.indexOf(" - ")
                val prefix = (if (separator == -1) normalizedTitle else normalizedTitle.substring(0, separator)).trim()
                if (prefix.isNotEmpty()) {
                    if (prefix == normalizedTitle) {
                        // A title without a separator only counts when it looks like an episode code.
                        if (Regex("(?i)^(?:e|ep|sp)?\\d[\\w().-]*$").matches(prefix)) {
                            label = prefix
                        }
                    } else {
                        label = prefix
                    }
                }
            }
            if (label == null) {
                label = if (!duplicateNumbers.contains(episode.number)) {
                    episode.displayLabel
                } else if (seasonIndex != null) {
                    "S" + (seasonIndex + 1) + "E" + episode.displayLabel
                } else {
                    title
                }
            }
            val id = episode.id
            var fullTitle = subtitleNormalizedLabel(episode.title)
            if (fullTitle == null) {
                val season = seasonLabel(seasonIndex, seasonTitle)
                fullTitle = if (season != null && duplicateNumbers.contains(episode.number)) {
                    "$season Episode ${episode.displayLabel}"
                } else {
                    "Episode ${episode.displayLabel}"
                }
            }
            return EpisodeItem(number, label, id, fullTitle, seasonIndex)
        }

        // A stream has a real quality when its trimmed quality is non-empty and is not a server
        // label; a null stream gives false.
        fun hasQuality(dialogs: PlayerTrackDialogs, stream: UnifiedStream?): Boolean {
            val quality = stream?.quality?.trim() ?: ""
            return quality.isNotEmpty() && !readServerLabel(quality)
        }

        // DASH format or HLS per isHlsStream counts as adaptive. Otherwise an HLS marker in url or
        // masterUrl counts, as does a DASH marker in the decoded, lower-cased url such as ".mpd",
        // a last path segment "mpd", "format=mpd" or the DASH MIME type. Example: a url ending in
        // "/index.mpd?t=1" is adaptive. A null stream, or a blank url without HLS markers, gives
        // false.
        fun isAdaptiveStream(stream: UnifiedStream?): Boolean {
            if (stream == null) {
                return false
            }
            if (stream.format.equals("dash", ignoreCase = true) || isHlsStream(stream)) {
                return true
            }
            if (!readSelectedUrl(stream.url) && !readSelectedUrl(stream.masterUrl)) {
                val url = stream.url
                if (url.isNullOrBlank()) {
                    return false
                }
                val decodedUrl = Uri.decode(url.trim()).lowercase(Locale.ROOT)
                val lastSegment = runCatching { Uri.parse(url).lastPathSegment?.lowercase(Locale.ROOT) }.getOrNull() ?: ""
                if (!decodedUrl.contains(".mpd") &&
                    lastSegment != "mpd" &&
                    !decodedUrl.endsWith("/mpd") &&
                    !decodedUrl.contains("/index.mpd") &&
                    !decodedUrl.contains("format=mpd") &&
                    !decodedUrl.contains("application/dash+xml")
                ) {
                    return false
                }
            }
            return true
        }

        // Looks for HLS markers after percent-decoding and lower-casing, so an encoded query such
        // as "format%3Dm3u8" also matches. Blank or null gives false, and a failure to parse the
        // last path segment only drops that one check.
        fun readSelectedUrl(url: String?): Boolean {
            if (url == null || url.isBlank()) {
                return false
            }
            val decodedUrl = Uri.decode(url.trim()).lowercase(Locale.ROOT)
            val lastSegment = runCatching { Uri.parse(url).lastPathSegment?.lowercase(Locale.ROOT) }.getOrNull() ?: ""
            return decodedUrl.contains(".m3u8") ||
                lastSegment == "m3u8" ||
                decodedUrl.contains("/playlist/m3u8") ||
                decodedUrl.contains("/m3u8?") ||
                decodedUrl.endsWith("/m3u8") ||
                decodedUrl.contains("format=m3u8") ||
                decodedUrl.contains("application/vnd.apple.mpegurl")
        }

        // A stream matches on any of three tests: its trimmed quality equals the request, both
        // give the same formatQualityLabel output, or both give the same non-null parseHeight
        // result.
        fun matchesQuality(stream: UnifiedStream, quality: String): Boolean {
            val current = stream.quality?.trim()
            val exact = current == quality
            val sameNormalized = !current.isNullOrEmpty() &&
                formatQualityLabel(current) == formatQualityLabel(quality)
            val sameHeight = parseHeight(current ?: "") != null &&
                parseHeight(current ?: "") == parseHeight(quality)
            return exact || sameNormalized || sameHeight
        }
    }

    // Opens the quality picker for the device type: a 5-column TV grid or a 2-column touch grid.
    // The current choice comes from the selected-quality view's text through indexOfQuality;
    // picking passes the label, not the index, to onQualitySelected. actionLabel and action become
    // the primary button only when both are present and the label is not blank.
    fun toggleDisplayMode(
        labels: List<String>,
        values: List<Any?>,
        isTvDevice: Boolean,
        isDockerMode: Boolean,
        selectedQualityView: TextView?,
        actionLabel: String?,
        action: (() -> Unit)?,
        onQualitySelected: (String) -> Unit
    ) {
        val selectedLabel = selectedQualityView?.text?.toString()
        if (isTvDevice) {
            showTvOptionDialog(
                title = "Kualitas Video",
                options = labels,
                isDockerMode = isDockerMode,
                selectedIndex = indexOfQuality(selectedLabel, labels),
                columns = 5,
                primaryLabel = actionLabel,
                primaryAction = action,
                onSelect = { index: Int -> onQualitySelected(labels[index]) }
            )
            return
        }
        showQualityPicker(
            title = "Pilih Kualitas",
            options = labels,
            isDockerMode = isDockerMode,
            selectedIndex = indexOfQuality(selectedLabel, labels),
            columns = 2,
            primaryLabel = actionLabel,
            primaryAction = action,
            onSelect = { index: Int -> onQualitySelected(labels[index]) }
        )
    }

    // Lists subtitles to switch to: external subtitles first, then the player's embedded text
    // tracks, with duplicate ids dropped and duplicate labels numbered. An off action leads the
    // list, so each option's picker index is its option index plus one. The current track is found
    // by the selected text-track id, then by label, else the off entry is marked. Without a player
    // only the off action is offered.
    fun showSubtitlePicker(isTvDevice: Boolean, isDockerMode: Boolean) {
        val externalSubtitles = externalSubtitleTracks()
        val player = playerManager.player
        val options: List<SubtitleOption>
        if (player != null) {
            // Every track of every text group is collected, selected or not.
            val embedded = ArrayList<SubtitleOption>()
            val groups = player.currentTracks.groups
            for (group in groups) {
                if (group.mediaTrackGroup.type == C.TRACK_TYPE_TEXT) {
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // The label falls back to the language and then to a count of embedded
                        // tracks so far, so the third unnamed track becomes "Subtitle 3".
                        val label = format.label?.takeIf { !it.isBlank() }
                            ?: format.language?.takeIf { !it.isBlank() }
                            ?: "Subtitle ${embedded.size + 1}"
                        // The merged-source prefix ("1:" in "1:129") is dropped from the track id.
                        val trackId = format.id?.substringAfterLast(':')?.trim()?.takeIf { it.isNotEmpty() }
                        embedded.add(SubtitleOption(label, label, group.mediaTrackGroup, trackIndex, false, null, trackId))
                    }
                }
            }
            val merged = ArrayList<SubtitleOption>()
            val seenTrackIds = LinkedHashSet<String>()
            externalSubtitles.forEachIndexed { index, subtitle ->
                val label = subtitle.label.takeIf { !it.isBlank() }
                    ?: subtitle.language.takeIf { !it.isBlank() }
                    ?: "Subtitle ${index + 1}"
                // External subtitle i gets id i+129, so the first is "129" and the second "130".
                val trackId = (index + 129).toString().substringBefore(':').trim().takeIf { it.isNotEmpty() }
                if (trackId != null) {
                    seenTrackIds.add(trackId)
                }
                merged.add(SubtitleOption(label, label, null, -1, true, index, trackId))
            }
            // Embedded tracks come after the external ones. One is dropped when its id, without the
            // merged-source prefix, was already seen, so the player's copy "1:129" of the first
            // external subtitle is hidden by it. Tracks without an id are always kept.
            for (option in embedded) {
                val trackId = option.trackId
                if (trackId != null && !trackId.isBlank() && seenTrackIds.contains(trackId)) {
                    continue
                }
                if (trackId != null && !trackId.isBlank()) {
                    seenTrackIds.add(trackId)
                }
                merged.add(option)
            }
            // Duplicate labels get a running number so they can be told apart.
            val labelCounts = merged.groupingBy { option -> subtitleQualityKey(option.displayLabel) }.eachCount()
            val seenCounts = LinkedHashMap<String, Int>()
            options = merged.map { option ->
                val key = subtitleQualityKey(option.displayLabel)
                val total = labelCounts[key] ?: 0
                // Blank keys are never numbered, and unique labels pass unchanged.
                if (!key.isBlank() && total > 1) {
                    val occurrence = (seenCounts[key] ?: 0) + 1
                    seenCounts[key] = occurrence
                    option.copy(displayLabel = "${option.displayLabel} ($occurrence)")
                } else {
                    option
                }
            }
        } else {
            options = emptyList()
        }

        val actions = ArrayList<Pair<String, () -> Unit>>()
        // The off entry at index 0 is what shifts every track's picker index by one.
        actions.add(Pair("Matikan", PlayerCommandAction(this, if (isTvDevice) 0 else 1)))
        for (option in options) {
            actions.add(Pair(option.displayLabel, TrackSelectAction(option, this, if (isTvDevice) 1 else 0)))
        }
        // Fallback key for matching when the player reports no selected track id.
        val activeTrackLabel = subtitleQualityKey(playerManager.currentSubtitleLabel())
        val currentPlayer = playerManager.player
        val selectedTrackId = if (currentPlayer == null) {
            null
        } else {
            // Only the part after the last ':' is kept, the same form the option ids were stored
            // in.
            VideoPlayerManager.getSelectedTextTrackId(currentPlayer)?.substringAfterLast(':')?.trim()
        }
        val trackIndex = options.indexOfFirst { option ->
            selectedTrackId != null && !selectedTrackId.isBlank() && option.trackId == selectedTrackId
        }
        // Example: options [external "English", embedded "Thai"] with the player on Thai give
        // trackIndex 1 and picker index 2; with no match at all the off entry (0) is marked.
        val optionIndex = if (trackIndex >= 0) {
            trackIndex + 1
        } else if (!activeTrackLabel.isBlank()) {
            val labelIndex = options.indexOfFirst { option ->
                subtitleQualityKey(option.persistedLabel) == activeTrackLabel ||
                    subtitleQualityKey(option.displayLabel) == activeTrackLabel
            }
            if (labelIndex >= 0) labelIndex + 1 else 0
        } else {
            0
        }

        if (isTvDevice) {
            // Only the off action exists, so the TV dialog shows a message with the sync and
            // settings buttons instead of a one-item grid.
            if (actions.size == 1) {
                showTvOptionDialog(
                    title = activity.getString(R.string.player_subtitle_cc_title),
                    options = emptyList(),
                    isDockerMode = isDockerMode,
                    message = "Subtitle belum tersedia untuk video ini.",
                    primaryLabel = activity.getString(R.string.player_subtitle_sync_action),
                    primaryAction = PlayerCommandAction(this, 5),
                    secondaryLabel = activity.getString(R.string.player_subtitle_settings_action),
                    secondaryAction = PlayerSettingsAction(this, isTvDevice, isDockerMode, 5),
                    horizontalActions = true,
                    onSelect = {}
                )
                return
            }
            showTvOptionDialog(
                title = activity.getString(R.string.player_subtitle_cc_title),
                options = actions.map { action -> action.first },
                isDockerMode = isDockerMode,
                selectedIndex = optionIndex,
                columns = 5,
                primaryLabel = activity.getString(R.string.player_subtitle_sync_action),
                primaryAction = PlayerCommandAction(this, 6),
                secondaryLabel = activity.getString(R.string.player_subtitle_settings_action),
                secondaryAction = PlayerSettingsAction(this, isTvDevice, isDockerMode, 6),
                horizontalActions = true,
                onSelect = ActionInvoker(0, actions)
            )
            return
        }

        showQualityPicker(
            title = activity.getString(R.string.player_subtitle_selection_title),
            options = actions.map { action -> action.first },
            isDockerMode = isDockerMode,
            selectedIndex = optionIndex,
            columns = 2,
            landscapeColumns = 3,
            primaryLabel = activity.getString(R.string.player_subtitle_sync_action),
            primaryAction = PlayerCommandAction(this, 4),
            secondaryLabel = activity.getString(R.string.player_subtitle_settings_action),
            secondaryAction = PlayerSettingsAction(this, isTvDevice, isDockerMode, 4),
            horizontalActions = true,
            onSelect = ActionInvoker(2, actions)
        )
    }

    // Opens the subtitle style editor. The saved style is loaded into Ref holders shared by every
    // row listener, the save listener and the preview, so save writes whatever the Refs hold when
    // it is pressed. TV gets a full-screen dimmed dialog with focus starting on the size row;
    // touch gets a bottom sheet, or in docker mode a transparent full-screen dialog whose buttons
    // sit in a side rail.
    fun showSubtitleSettings(isTvDevice: Boolean, isDockerMode: Boolean) {
        if (isTvDevice) {
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            val root = activity.layoutInflater.inflate(R.layout.dialog_subtitle_settings_tv, null)
            dialog.setContentView(root)
            val window = dialog.window
            if (window != null) {
                // -1 fills the screen both ways; the dim comes from a black drawable with 0x99
                // alpha.
                window.setLayout(-1, -1)
                window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#99000000")))
            }

            // Mode 0 is private; saveSubtitleStyle writes the same file and keys.
            val prefs = activity.getSharedPreferences("video_prefs", 0)
            val sizeIndex = Ref.IntRef()
            // The saved size is a value mapped back to the nearest index: the default 21 gives
            // index 2, a stored 47 is nearest 50 and gives index 9.
            sizeIndex.element = badNames(prefs.getFloat("sub_size", 21f))
            val backgroundIndex = Ref.IntRef()
            // Stored indices above the last label are capped; the default 3 selects the outline
            // style.
            backgroundIndex.element = prefs.getInt("sub_bg", 3).coerceAtMost(backgroundLabels.lastIndex)
            val outlineIndex = Ref.IntRef()
            outlineIndex.element = prefs.getInt("sub_outline_size", 3).coerceAtMost(outlineLabels.lastIndex)
            val positionIndex = Ref.IntRef()
            // The default 0.08 maps to index 5; a stored 0.3 is nearest 0.28, index 2.
            positionIndex.element = eqSizeHeights(prefs.getFloat("sub_height", subtitleHeightDefault))
            val bold = Ref.BooleanRef()
            bold.element = prefs.getBoolean("sub_bold", true)
            val color = Ref.IntRef()
            // -1 is opaque white.
            color.element = prefs.getInt("sub_color", -1)

            val preview = root.findViewById<OutlineTextView>(R.id.tvSubtitlePreview)
            val rowSize = root.findViewById<View>(R.id.rowSubtitleSize)
            val rowBackground = root.findViewById<View>(R.id.rowSubtitleBackground)
            val rowOutline = root.findViewById<View>(R.id.rowSubtitleOutline)
            val rowPosition = root.findViewById<View>(R.id.rowSubtitlePosition)
            val rowBold = root.findViewById<View>(R.id.rowSubtitleBold)
            val rowColor = root.findViewById<View>(R.id.rowSubtitleColor)
            val sizeValue = root.findViewById<TextView>(R.id.tvSubtitleSizeValue)
            val backgroundValue = root.findViewById<TextView>(R.id.tvSubtitleBackgroundValue)
            val outlineValue = root.findViewById<TextView>(R.id.tvSubtitleOutlineValue)
            val positionValue = root.findViewById<TextView>(R.id.tvSubtitlePositionValue)
            val boldValue = root.findViewById<TextView>(R.id.tvSubtitleBoldValue)
            val colorValue = root.findViewById<TextView>(R.id.tvSubtitleColorValue)
            val helper = root.findViewById<TextView>(R.id.tvSubtitleTvHelper)
            val cancelButton = root.findViewById<TextView>(R.id.btnSubtitleCancel)
            val saveButton = root.findViewById<TextView>(R.id.btnSubtitleSave)

            rowSize.setOnClickListener(
                SubtitleRowClickListener(
                    this, isDockerMode, sizeIndex, sizeValue, backgroundValue, backgroundIndex, outlineValue,
                    outlineIndex, positionValue, positionIndex, boldValue, bold, colorValue, color, helper,
                    rowOutline, preview, 0
                )
            )
            rowBackground.setOnClickListener(
                SubtitleRowClickListener(
                    this, isDockerMode, backgroundIndex, sizeValue, sizeIndex, backgroundValue, outlineValue,
                    outlineIndex, positionValue, positionIndex, boldValue, bold, colorValue, color, helper,
                    rowOutline, preview, 1
                )
            )
            rowOutline.setOnClickListener(
                SubtitleRowClickListener(
                    this, isDockerMode, outlineIndex, sizeValue, sizeIndex, backgroundValue, backgroundIndex,
                    outlineValue, positionValue, positionIndex, boldValue, bold, colorValue, color, helper,
                    rowOutline, preview, 2
                )
            )
            rowPosition.setOnClickListener(
                SubtitleRowClickListener(
                    this, isDockerMode, positionIndex, sizeValue, sizeIndex, backgroundValue, backgroundIndex,
                    outlineValue, outlineIndex, positionValue, boldValue, bold, colorValue, color, helper,
                    rowOutline, preview, 3
                )
            )
            rowBold.setOnClickListener(
                SubtitleBoldClickListener(
                    sizeIndex, sizeValue, this, backgroundValue, backgroundIndex, outlineValue, outlineIndex,
                    positionValue, positionIndex, boldValue, bold, colorValue, color, helper, rowOutline,
                    preview, 0
                )
            )
            rowColor.setOnClickListener(
                SubtitleRowClickListener(
                    this, color, isDockerMode, sizeValue, sizeIndex, backgroundValue, backgroundIndex,
                    outlineValue, outlineIndex, positionValue, positionIndex, boldValue, bold, colorValue,
                    helper, rowOutline, preview, 4
                )
            )
            // Cancel gets a null action and none of the Refs.
            cancelButton.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 13))
            saveButton.setOnClickListener(
                SubtitleSaveClickListener(
                    prefs, this, sizeIndex, backgroundIndex, bold, positionIndex, outlineIndex, color, dialog, 0
                )
            )
            // Fills the row texts and the preview before the first show, so they never appear
            // empty.
            updateTvSubtitlePreview(
                sizeValue, this, sizeIndex, backgroundValue, backgroundIndex, outlineValue, outlineIndex,
                positionValue, positionIndex, boldValue, bold, colorValue, color, helper, rowOutline, preview
            )
            // Runs before show() because it installs the dialog's show listener.
            loadUrl(dialog, isDockerMode)
            dialog.show()
            // Requested after show so D-pad focus starts on the first row.
            rowSize.requestFocus()
            return
        }

        // Docker mode uses a transparent full-screen dialog; otherwise a bottom sheet.
        val dialog: Dialog = if (isDockerMode) {
            Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        } else {
            BottomSheetDialog(activity)
        }
        val root = activity.layoutInflater.inflate(R.layout.dialog_subtitle_settings, null)
        dialog.setContentView(root)
        val layout = root as LinearLayout
        if (dialog is BottomSheetDialog) {
            (layout.parent as? View)?.setBackgroundColor(0)
            // Opens fully and skips the collapsed state when dragged down, so the sheet either
            // shows whole or closes.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialog.behavior.skipCollapsed = true
        } else {
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window
            if (window != null) {
                window.setLayout(-1, -1)
                window.setBackgroundDrawable(ColorDrawable(0))
                val attributes = window.attributes
                // Zero window animations, so the overlay appears and leaves at once.
                attributes.windowAnimations = 0
                window.attributes = attributes
            }
        }

        // Same loading as the TV branch, so both forms open on the same saved style.
        val prefs = activity.getSharedPreferences("video_prefs", 0)
        val sizeIndex = Ref.IntRef()
        sizeIndex.element = badNames(prefs.getFloat("sub_size", 21f))
        val backgroundIndex = Ref.IntRef()
        backgroundIndex.element = prefs.getInt("sub_bg", 3).coerceAtMost(backgroundLabels.lastIndex)
        val outlineIndex = Ref.IntRef()
        outlineIndex.element = prefs.getInt("sub_outline_size", 3).coerceAtMost(outlineLabels.lastIndex)
        val positionIndex = Ref.IntRef()
        positionIndex.element = eqSizeHeights(prefs.getFloat("sub_height", subtitleHeightDefault))
        val bold = Ref.BooleanRef()
        bold.element = prefs.getBoolean("sub_bold", true)
        val color = Ref.IntRef()
        color.element = prefs.getInt("sub_color", -1)

        val helper = layout.findViewById<TextView>(R.id.tvSubtitleMobileHelper)
        val preview = layout.findViewById<OutlineTextView>(R.id.tvSubtitlePreview)
        val actionBar = layout.findViewById<LinearLayout>(R.id.layoutSubtitleActionBar)
        val actionRail = layout.findViewById<LinearLayout>(R.id.layoutSubtitleActionRail)
        val scrollContent = layout.findViewById<NestedScrollView>(R.id.scrollSubtitleSettingsContent)
        val rowSize = layout.findViewById<View>(R.id.rowSubtitleSize)
        val rowBackground = layout.findViewById<View>(R.id.rowSubtitleBackground)
        val rowOutline = layout.findViewById<View>(R.id.rowSubtitleOutline)
        val rowPosition = layout.findViewById<View>(R.id.rowSubtitlePosition)
        val rowBold = layout.findViewById<View>(R.id.rowSubtitleBold)
        val rowColor = layout.findViewById<View>(R.id.rowSubtitleColor)
        val sizeValue = layout.findViewById<TextView>(R.id.tvSubtitleSizeValue)
        val backgroundValue = layout.findViewById<TextView>(R.id.tvSubtitleBackgroundValue)
        val outlineValue = layout.findViewById<TextView>(R.id.tvSubtitleOutlineValue)
        val positionValue = layout.findViewById<TextView>(R.id.tvSubtitlePositionValue)
        val boldValue = layout.findViewById<TextView>(R.id.tvSubtitleBoldValue)
        val colorValue = layout.findViewById<TextView>(R.id.tvSubtitleColorValue)
        val cancelButton = layout.findViewById<View>(R.id.btnCancelStyle)
        val saveButton = layout.findViewById<View>(R.id.btnSaveStyle)
        val cancelSideButton = layout.findViewById<View>(R.id.btnCancelStyleSide)
        val saveSideButton = layout.findViewById<View>(R.id.btnSaveStyleSide)

        // Docker mode swaps the bottom action bar for a side rail; each holds its own cancel and
        // save buttons, all wired below.
        actionBar.visibility = if (isDockerMode) 8 else 0
        actionRail.visibility = if (isDockerMode) 0 else 8

        rowSize.setOnClickListener(
            SubtitleRowClickListener(
                this, isDockerMode, sizeIndex, sizeValue, backgroundValue, backgroundIndex, outlineValue,
                outlineIndex, positionValue, positionIndex, boldValue, bold, colorValue, color, helper,
                rowOutline, preview, 5
            )
        )
        rowBackground.setOnClickListener(
            SubtitleRowClickListener(
                this, isDockerMode, backgroundIndex, sizeValue, sizeIndex, backgroundValue, outlineValue,
                outlineIndex, positionValue, positionIndex, boldValue, bold, colorValue, color, helper,
                rowOutline, preview, 6
            )
        )
        rowOutline.setOnClickListener(
            SubtitleRowClickListener(
                this, isDockerMode, outlineIndex, sizeValue, sizeIndex, backgroundValue, backgroundIndex,
                outlineValue, positionValue, positionIndex, boldValue, bold, colorValue, color, helper,
                rowOutline, preview, 7
            )
        )
        rowPosition.setOnClickListener(
            SubtitleRowClickListener(
                this, isDockerMode, positionIndex, sizeValue, sizeIndex, backgroundValue, backgroundIndex,
                outlineValue, outlineIndex, positionValue, boldValue, bold, colorValue, color, helper,
                rowOutline, preview, 8
            )
        )
        rowBold.setOnClickListener(
            SubtitleBoldClickListener(
                sizeIndex, sizeValue, this, backgroundValue, backgroundIndex, outlineValue, outlineIndex,
                positionValue, positionIndex, boldValue, bold, colorValue, color, helper, rowOutline,
                preview, 1
            )
        )
        rowColor.setOnClickListener(
            SubtitleRowClickListener(
                this, color, isDockerMode, sizeValue, sizeIndex, backgroundValue, backgroundIndex,
                outlineValue, outlineIndex, positionValue, positionIndex, boldValue, bold, colorValue,
                helper, rowOutline, preview, 9
            )
        )
        cancelButton.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 15))
        saveButton.setOnClickListener(
            SubtitleSaveClickListener(
                prefs, this, sizeIndex, backgroundIndex, bold, positionIndex, outlineIndex, color, dialog, 1
            )
        )
        cancelSideButton.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 16))
        saveSideButton.setOnClickListener(
            SubtitleSaveClickListener(
                prefs, this, sizeIndex, backgroundIndex, bold, positionIndex, outlineIndex, color, dialog, 2
            )
        )
        updateSubtitlePreview(
            sizeValue, this, sizeIndex, backgroundValue, backgroundIndex, outlineValue, outlineIndex,
            positionValue, positionIndex, boldValue, bold, colorValue, color, helper, rowOutline, preview
        )
        // Docker mode forces the focus handling here; otherwise loadUrl decides by UI mode.
        loadUrl(dialog, isDockerMode)
        dialog.show()
        // Posted after show() so the adjuster runs once the dialog's view is attached.
        layout.post(SubtitleLayoutAdjuster(this, layout, scrollContent, isDockerMode, isDockerMode))
    }

    /**
     * Picker of the episodes to download: a grid of the season's episodes (tap, drag or select
     * all), the server and quality to use and whether subtitles come along. The picked episodes
     * are queued by DownloadClickListener.
     */
    fun showDownloadDialog(isTvDevice: Boolean) {
        val extractor = activity.extractorManager
        val allEpisodes = activity.episodes
        // Episode numbers appearing more than once across all seasons, e.g. two seasons each with
        // episode 1 give {1}; these rows get season-qualified labels.
        val duplicateNumbers = allEpisodes.groupingBy { it.number }.eachCount().filterValues { it > 1 }.keys
        // With several seasons each gets its own group named by season title or "Season n";
        // otherwise all episodes share one group.
        val seasonGroups = if (activity.seasons.size > 1) {
            activity.seasons.mapIndexed { index, season ->
                SeasonGroup(seasonLabel(index, season.name) ?: "Season ${index + 1}",
                    season.episodes.map { toEpisodeItem(duplicateNumbers, it, index, season.name) })
            }
        } else {
            listOf(SeasonGroup("Episode", allEpisodes.map { toEpisodeItem(duplicateNumbers, it, null, null) }))
        }
        // One flat list of every season's rows. Each season's list holds the same row objects, so
        // selections survive season switches and counts span all seasons.
        val allRows = ArrayList(seasonGroups.flatMap { it.episodes })
        val seasonIndex = Ref.IntRef()
        // Clamped so an activity season index past the groups still lands on a valid group.
        seasonIndex.element = activity.seasonIndex.coerceIn(0, seasonGroups.lastIndex)
        // The playing episode starts selected.
        allRows.firstOrNull { it.episodeId == activity.currentEpisode?.id }?.isSelected = true

        // TV gets a translucent full-screen dialog, touch a bottom sheet opened fully.
        val dialog: Dialog = if (isTvDevice) Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) else BottomSheetDialog(activity)
        val root = activity.layoutInflater.inflate(R.layout.dialog_player_download, null)
        dialog.setContentView(root)
        if (dialog is BottomSheetDialog) {
            (root.parent as? View)?.setBackgroundColor(0)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val seasonSpinner = root.findViewById<Spinner>(R.id.spinnerDownloadSeason)
        val selectAll = root.findViewById<CheckBox>(R.id.checkDownloadSelectAll)
        val list = root.findViewById<RecyclerView>(R.id.listDownloadEpisodes)
        val serverSpinner = root.findViewById<Spinner>(R.id.spinnerDownloadServer)
        val qualitySpinner = root.findViewById<Spinner>(R.id.spinnerDownloadQuality)
        val subtitleCheck = root.findViewById<CheckBox>(R.id.checkDownloadSubtitle)
        val startButton = root.findViewById<android.widget.Button>(R.id.btnDownloadStart)

        val items = Ref.ObjectRef<List<DownloadEpisodeModel>>()
        items.element = seasonGroups[seasonIndex.element].episodes
        val updating = Ref.BooleanRef()
        // The updater and adapter share items and allRows; the adapter's count lambda counts
        // selected rows in every season, not only the visible one.
        val updater = DownloadButtonUpdater(startButton, allRows, updating, items, selectAll)
        val adapter = EpisodeAdapter(items.element, updater) { allRows.count { it.isSelected } }
        // 6 columns on TV, 4 on touch.
        list.layoutManager = androidx.recyclerview.widget.GridLayoutManager(activity, if (isTvDevice) 6 else 4)
        list.adapter = adapter
        // Drag-to-select is touch only; dragIndex starts at -1 and the handler runs on the main
        // looper.
        if (!isTvDevice) {
            val dragging = Ref.BooleanRef()
            val dragIndex = Ref.IntRef()
            dragIndex.element = -1
            val detector = android.view.GestureDetector(activity, SelectionGestureListener(list, dragIndex, dragging, adapter))
            list.addOnItemTouchListener(
                DragSelectTouchListener(detector, dragging, dragIndex, Ref.ObjectRef(), android.os.Handler(android.os.Looper.getMainLooper()), adapter)
            )
        }
        selectAll.setOnCheckedChangeListener(SelectAllListener(updating, items, adapter, selectAll))
        // The season spinner only shows with several groups; its listener is given the same
        // arguments selectSeason takes.
        if (seasonGroups.size > 1) {
            seasonSpinner.visibility = View.VISIBLE
            seasonSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, seasonGroups.map { it.label })
            seasonSpinner.setSelection(seasonIndex.element, false)
            seasonSpinner.onItemSelectedListener =
                TrackSelectionListener(true, seasonGroups, seasonIndex, items, adapter, list, Ref.ObjectRef(), updating, selectAll)
        }

        // Servers: the title's streams grouped by host or extractor.
        val streams = activity.streams
        // groupBy keeps first-seen order, so servers appear in stream order. Each is labelled from
        // its first stream and that stream's original index and keeps every stream of its group; a
        // stream without a group key groups by its raw URL.
        val servers = streams.withIndex()
            .groupBy { (_, stream) -> streamGroupKey(stream, extractor) ?: stream.url }
            .values
            .map { group ->
                val first = group.first()
                DownloadServerOption(serverLabel(this, first.value, first.index, streams), first.value,
                    group.map { it.value }, first.value.canExtract(extractor))
            }
        // Heights without repeats, highest first: [720, 1080, 720] becomes [1080, 720].
        val heights = activity.getQualityOptions().distinct().sortedDescending()
        val serverIndex = Ref.IntRef()
        // The server holding the playing source, compared by identity, is preselected; if none
        // does, -1 is raised to 0 and the first server is used.
        serverIndex.element = servers.indexOfFirst { option -> option.streamOptions.any { it === activity.currentSource } }.coerceAtLeast(0)
        // With no servers the spinner still shows one "Default" entry.
        serverSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, servers.map { it.label }.ifEmpty { listOf("Default") })
        serverSpinner.setSelection(serverIndex.element, false)
        val qualityLabels = Ref.ObjectRef<List<String>>()
        qualityLabels.element = emptyList()
        val qualityIndex = Ref.IntRef()
        val qualityAdapter = Ref.ObjectRef<ArrayAdapter<String>?>()
        // Starts empty; refreshQualityOptions below fills it and selects the entry matching the
        // current quality.
        qualityAdapter.element = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, ArrayList<String>())
        qualitySpinner.adapter = qualityAdapter.element
        // Only records the chosen position into qualityIndex.
        qualitySpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                qualityIndex.element = position
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        val selectedLabel = Ref.ObjectRef<TextView?>()
        // Initial fill: no fallback label, the current quality label as the preferred one, presets
        // allowed, and the title's streams used both as fallback and as the full list.
        refreshQualityOptions(
            qualityLabels, qualityIndex, null, selectedLabel, qualityAdapter, servers, serverIndex,
            activity.availableSubtitleTracks, activity.currentSource, extractor, this, heights, streams,
            activity.providerName, streams, true, qualitySpinner, activity.currentQualityLabel
        )
        // Server changes get the same Refs, adapter and spinner as the initial fill, without the
        // preferred label.
        serverSpinner.onItemSelectedListener = StreamSelectListener(
            qualityLabels, qualityIndex, serverIndex, null, selectedLabel, qualityAdapter, servers,
            activity.availableSubtitleTracks, activity.currentSource, extractor, this, heights, streams,
            activity.providerName, streams, true, qualitySpinner
        )
        // Lookup by episode id; with repeated ids the later episode wins.
        val episodesById = LinkedHashMap<String, UnifiedEpisode>()
        allEpisodes.forEach { episodesById[it.id] = it }
        // The start listener gets allRows, so selections in every season reach it, not only those
        // of the visible one.
        startButton.setOnClickListener(
            DownloadClickListener(
                allRows, this, false, qualityLabels, qualityIndex, qualitySpinner, subtitleCheck, serverIndex,
                serverSpinner, servers, heights, streams, activity.currentSource, false, streams,
                activity.videoTitle, activity.detail?.description ?: "", dialog, extractor, activity.providerName,
                activity.posterUrl ?: "", activity.bookId, activity.currentEpisode?.id, activity.currentEpisodeIndex,
                activity.seasonIndex, duplicateNumbers, activity.audioTracks, allEpisodes.size, episodesById,
                allEpisodes, activity.seasons.ifEmpty { null }
            )
        )
        // Called once with the starting count: 1 when the playing episode was found among the
        // rows, else 0.
        updater.invoke(allRows.count { it.isSelected })
        // Focus handling is forced on TV and left to the UI-mode check on touch.
        loadUrl(dialog, isTvDevice)
        dialog.show()
    }

    /** Saves an image (poster or episode thumbnail) for offline use; its local path, or null. */
    fun downloadImage(fileName: String, url: String): String? = try {
        // App external storage when available, internal files otherwise; mkdirs does nothing when
        // the folder exists.
        val dir = java.io.File(activity.getExternalFilesDir(null) ?: activity.filesDir, "posters").apply { mkdirs() }
        val file = java.io.File(dir, fileName)
        // An existing non-empty file is reused without downloading, so the file name acts as a
        // cache key.
        if (!file.exists() || file.length() == 0L) {
            try {
                // A blocking read on the calling thread; use closes both streams even when the
                // copy fails.
                java.net.URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                // No partial file is left behind, and the rethrow lets the outer catch return
                // null.
                file.delete()
                throw e
            }
        }
        file.absolutePath
    } catch (e: Exception) {
        null
    }

    /** Queues the picked episodes (see EpisodeDownloadJob for what each value is). */
    suspend fun startEpisodeDownloads(
        posterUrl: String, bookId: String, entries: List<DownloadEpisodeModel>, selectedEpisodeId: String?,
        selectedEpisodeNum: Int, selectedSeasonIndex: Int, duplicateEpisodeNums: Set<Int>, downloadSubtitles: Boolean,
        streamSubtitles: List<PlayerSubtitle>?, currentStream: UnifiedStream?, bookTitle: String?, quality: String?,
        source: String?, description: String?, totalChapters: Int, preferredHeight: Int,
        episodesById: LinkedHashMap<String, UnifiedEpisode>, episodes: List<UnifiedEpisode>, seasons: List<UnifiedSeason>?,
        extractor: ExtractorManager
    ) = EpisodeDownloadJob(
        this, posterUrl, bookId, ArrayList(entries), selectedEpisodeId, selectedEpisodeNum, selectedSeasonIndex,
        duplicateEpisodeNums, downloadSubtitles, streamSubtitles, currentStream, bookTitle, quality, source, description,
        totalChapters, preferredHeight, episodesById, episodes, seasons, extractor
    ).run()

    fun showNothingToDownload() = app.download.StartupCoroutine.AllDownloaded(this).run()

    fun onDownloadsQueued(items: List<com.lordedex.app.data.repository.DownloadItem>) {
        Toast.makeText(activity.applicationContext, "${items.size} episode ditambahkan ke antrean", Toast.LENGTH_SHORT).show()
    }

    // Round indicator dot for option lists: shape 1 is an oval filled with color, edged by a 1 dp
    // translucent white stroke and sized sizeDp square.
    fun qualityHeightValues(color: Int, sizeDp: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = 1
        drawable.setColor(color)
        drawable.setStroke(dpToPx(1), Color.parseColor("#CCFFFFFF"))
        drawable.setSize(dpToPx(sizeDp), dpToPx(sizeDp))
        return drawable
    }

    // Truncates toward zero: 1 dp is 1 px at density 1.5 and 0 px at density 0.75.
    fun dpToPx(size: Int): Int {
        return (size * activity.resources.displayMetrics.density).toInt()
    }

    // Index of the size closest to the saved value; on a tie the smaller index wins because
    // minByOrNull keeps the first minimum.
    private fun badNames(savedSize: Float): Int {
        return sizeValues.indices.minByOrNull { index -> abs(sizeValues[index] - savedSize) } ?: 2
    }

    // Index of the subtitle height closest to the saved one; ties go to the earlier index.
    private fun eqSizeHeights(savedHeight: Float): Int {
        return subtitleHeightValues.indices.minByOrNull { index -> abs(subtitleHeightValues[index] - savedHeight) } ?: 0
    }

    // Returns early unless forced or the UI mode type (mask 0xf) is 4, television. It then sets
    // flag 8, FLAG_NOT_FOCUSABLE, on the window and registers a DialogShowListener, replacing any
    // show listener set earlier; callers run it before show() so the listener is in place for the
    // show event.
    fun loadUrl(dialog: Dialog, forceFocusHandling: Boolean) {
        // Only TV devices or an explicit request get the D-pad focus handling.
        if (!forceFocusHandling && (activity.resources.configuration.uiMode and 0xf) != 4) {
            return
        }
        val window = dialog.window
        window?.setFlags(8, 8)
        dialog.setOnShowListener(DialogShowListener(1, dialog))
    }

    // Names a color after the nearest swatch by squared RGB distance, ignoring alpha, but only
    // within 1800; otherwise the custom label is returned. Example: (250,250,250) is 75 from white
    // and takes its name, while pure blue is over 74000 from its nearest swatch and counts as
    // custom.
    fun colorName(color: Int): String {
        fun distanceTo(optionColor: Int): Int {
            val red = Color.red(optionColor) - Color.red(color)
            val green = Color.green(optionColor) - Color.green(color)
            val blue = Color.blue(optionColor) - Color.blue(color)
            return blue * blue + (green * green + red * red)
        }
        val closest = subtitleColorOptions.minByOrNull { option -> distanceTo(option.color) }
            ?: subtitleColorOptions.first()
        return if (distanceTo(closest.color) <= 1800) closest.label else "Kustom"
    }

    // Outline width in pixels: 1.25, 2, 3, 4 or 5.5 dp for indices 0 to 4, and 2 dp for any other
    // index. Example: index 4 at density 2 gives 11 px.
    fun outlineSizeDp(outlineIndex: Int): Float {
        val density = activity.resources.displayMetrics.density
        return when (outlineIndex) {
            0 -> 1.25f * density
            1 -> 2f * density
            2 -> 3f * density
            3 -> 4f * density
            4 -> 5.5f * density
            else -> 2f * density
        }
    }

    // Lists audio tracks with a language and channel label and marks the one the player has
    // selected; an empty list only shows a toast. Choosing goes through AudioTrackSelectListener
    // with the tracks and a copy of the labels.
    fun showAudioPicker(isTvDevice: Boolean, isDockerMode: Boolean) {
        val tracks = playerManager.audioTracks()
        if (tracks.isEmpty()) {
            // Duration 0 is LENGTH_SHORT.
            Toast.makeText(activity, "Audio track tidak tersedia", 0).show()
            return
        }
        val labels = tracks.map { (group, trackIndex) ->
            val format = group.getFormat(trackIndex)
            val channels = format.channelCount
            val label = format.label
            val language = format.language
            // Name order: language mapped to a name, label mapped, raw label, raw language unless
            // "und", then a 1-based number. Example: language "en" with 6 channels gives "English
            // 5.1"; an unnamed "und" track at index 1 gives "Audio 2".
            val name = subtitleBaseLanguageName(language)
                ?: subtitleBaseLanguageName(label)
                ?: label?.trim()?.takeIf { it.isNotEmpty() }
                ?: language?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
                ?: "Audio ${trackIndex + 1}"
            val channelLabel = when {
                channels == 1 -> "Mono"
                channels == 2 -> "Stereo"
                channels == 6 -> "5.1"
                channels == 8 -> "7.1"
                // Other counts from 3 to 12 show as e.g. "4ch"; zero, negative or larger counts
                // add nothing.
                channels in 3..12 -> "${channels}ch"
                else -> null
            }
            listOfNotNull(name, channelLabel).joinToString(" ")
        }
        // A track is current when a selected audio group has a selected track with the same
        // non-blank id or, failing that, the same label, language, channel count and MIME type. No
        // match, or no player, marks index 0.
        val selectedIndex = tracks.indexOfFirst { (group, trackIndex) ->
            val player = playerManager.player ?: return@indexOfFirst false
            val format = group.getFormat(trackIndex)
            val id = format.id
            player.currentTracks.groups.any { candidate ->
                candidate.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO && candidate.isSelected &&
                    (0 until candidate.length).any { index ->
                        if (!candidate.isTrackSelected(index)) {
                            false
                        } else {
                            val selectedFormat = candidate.getTrackFormat(index)
                            (id != null && !id.isBlank() && id == selectedFormat.id) ||
                                (format.label == selectedFormat.label &&
                                    format.language == selectedFormat.language &&
                                    format.channelCount == selectedFormat.channelCount &&
                                    format.sampleMimeType == selectedFormat.sampleMimeType)
                        }
                    }
            }
        }.coerceAtLeast(0)
        if (isTvDevice) {
            showTvOptionDialog(
                title = "Audio Track",
                options = labels,
                isDockerMode = isDockerMode,
                selectedIndex = selectedIndex,
                onSelect = AudioTrackSelectListener(tracks, this, ArrayList(labels), 0)
            )
            return
        }
        showQualityPicker(
            title = "Pilih Audio",
            options = labels,
            isDockerMode = isDockerMode,
            selectedIndex = selectedIndex,
            columns = 1,
            onSelect = AudioTrackSelectListener(tracks, this, ArrayList(labels), 1)
        )
    }

    // Shared TV selection dialog: a grid of options with an optional message and up to two
    // buttons, with D-pad links set by hand so focus moves predictably. Nothing is shown when
    // there are no options, no button labels and no message. selectedIndex -1 highlights nothing
    // and puts focus on the first option.
    fun showTvOptionDialog(
        title: String,
        options: List<String>,
        isDockerMode: Boolean,
        selectedIndex: Int = -1,
        indicatorColors: List<Int> = emptyList(),
        columns: Int = 5,
        message: String? = null,
        primaryLabel: String? = null,
        primaryAction: (() -> Unit)? = null,
        secondaryLabel: String? = null,
        secondaryAction: (() -> Unit)? = null,
        horizontalActions: Boolean = false,
        onSelect: (Int) -> Unit
    ) {
        if (options.isEmpty() && primaryLabel == null && secondaryLabel == null && message.isNullOrBlank()) {
            return
        }
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        val root = activity.layoutInflater.inflate(R.layout.dialog_player_tv_selection, null)
        dialog.setContentView(root)
        val window = dialog.window
        if (window != null) {
            window.setLayout(-1, -1)
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#99000000")))
        }
        root.findViewById<TextView>(R.id.tvDialogTitle).text = title
        val messageView = root.findViewById<TextView>(R.id.tvDialogMessage)
        if (message != null && !message.isBlank()) {
            messageView.visibility = 0
            messageView.text = message
        } else {
            messageView.visibility = 8
        }
        val actionsLayout = root.findViewById<LinearLayout>(R.id.layoutDialogActions)
        val primaryButton = root.findViewById<TextView>(R.id.btnDialogAction)
        val secondaryButton = root.findViewById<TextView>(R.id.btnDialogSecondaryAction)
        // A button needs a non-blank label and an action; a label alone keeps it hidden.
        val hasPrimary = primaryLabel != null && !primaryLabel.isBlank() && primaryAction != null
        val hasSecondary = secondaryLabel != null && !secondaryLabel.isBlank() && secondaryAction != null
        actionsLayout.visibility = if (hasPrimary || hasSecondary) 0 else 8
        // Orientation 0 is horizontal, 1 vertical.
        actionsLayout.orientation = if (horizontalActions) 0 else 1
        val density = activity.resources.displayMetrics.density
        if (horizontalActions) {
            // Side by side, both buttons take equal width with weight 1 and 6 dp between them;
            // stacked, each fills the width.
            val primaryParams = LinearLayout.LayoutParams(0, -2, 1f)
            val topMargin = (18 * density).toInt()
            primaryParams.topMargin = topMargin
            val sideMargin = (6 * density).toInt()
            primaryParams.marginEnd = sideMargin
            primaryButton.layoutParams = primaryParams
            val secondaryParams = LinearLayout.LayoutParams(0, -2, 1f)
            secondaryParams.topMargin = topMargin
            secondaryParams.marginStart = sideMargin
            secondaryButton.layoutParams = secondaryParams
        } else {
            val primaryParams = LinearLayout.LayoutParams(-1, -2)
            primaryParams.topMargin = (18 * density).toInt()
            primaryButton.layoutParams = primaryParams
            val secondaryParams = LinearLayout.LayoutParams(-1, -2)
            secondaryParams.topMargin = (10 * density).toInt()
            secondaryButton.layoutParams = secondaryParams
        }
        if (hasPrimary) {
            primaryButton.visibility = 0
            primaryButton.text = primaryLabel
            primaryButton.setOnClickListener(DialogActionClickListener(dialog, primaryAction, 0))
        } else {
            primaryButton.visibility = 8
        }
        if (hasSecondary) {
            secondaryButton.visibility = 0
            secondaryButton.text = secondaryLabel
            secondaryButton.setOnClickListener(DialogActionClickListener(dialog, secondaryAction, 1))
        } else {
            secondaryButton.visibility = 8
        }
        val scroll = root.findViewById<NestedScrollView>(R.id.scrollDialogOptions)
        val container = root.findViewById<GridLayout>(R.id.containerDialogOptions)
        // One column for zero or one option, else the requested count capped by the option count:
        // 7 options with columns 5 give 5, 3 options give 3.
        val spanCount = if (options.isEmpty() || options.size == 1) {
            1
        } else {
            minOf(columns.coerceAtLeast(1), options.size)
        }
        container.columnCount = spanCount
        // -1 means no highlight; an index past the end is pulled back to the last option. The
        // range never inverts because lastIndex is at least -1.
        val selected = selectedIndex.coerceIn(-1, options.lastIndex)
        val optionViews = ArrayList<TextView>()
        scroll.visibility = if (options.isEmpty()) 8 else 0
        options.forEachIndexed { index, label ->
            val optionView = activity.layoutInflater.inflate(R.layout.item_dialog_option_tv, container, false) as TextView
            // Generated ids let the focus links below point at each option.
            optionView.id = View.generateViewId()
            optionView.text = label
            val indicatorColor = indicatorColors.getOrNull(index)
            if (indicatorColor != null) {
                optionView.setCompoundDrawablesWithIntrinsicBounds(qualityHeightValues(indicatorColor, 10), null, null, null)
                optionView.compoundDrawablePadding = dpToPx(8)
            }
            if (index == selected) {
                optionView.setTextColor(Color.parseColor("#8FE9FF"))
                // Style 1 is bold.
                optionView.setTypeface(optionView.typeface, 1)
            }
            val params = GridLayout.LayoutParams()
            // With one column items fill the width; otherwise width 0 with weight 1 splits each
            // row evenly.
            params.width = if (spanCount == 1) -1 else 0
            params.height = -2
            params.rowSpec = GridLayout.spec(index / spanCount)
            params.columnSpec = if (spanCount == 1) {
                GridLayout.spec(0, GridLayout.FILL, 1f)
            } else {
                GridLayout.spec(index % spanCount, GridLayout.FILL, 1f)
            }
            // 7 is FILL_HORIZONTAL.
            params.setGravity(7)
            optionView.layoutParams = params
            optionView.setOnClickListener(OptionClickListener(onSelect, index, dialog, 0))
            container.addView(optionView)
            optionViews.add(optionView)
            // The highlighted option takes focus, or the first option when none is highlighted.
            if (selected >= 0 && index == selected || selected < 0 && index == 0) {
                optionView.requestFocus()
            }
        }
        // Wire D-pad navigation across the grid and down into the action buttons.
        optionViews.forEachIndexed { index, optionView ->
            val next = index + 1
            // Example with 5 columns and 7 options: option 6 in column 1 goes left to 5, right
            // stays on 6 since no option 7 exists, up to 1 and down to the buttons. Edge options
            // point to themselves so focus stays in the grid.
            val column = index % spanCount
            val left = if (column > 0) index - 1 else index
            val right = if (column < spanCount - 1 && next < optionViews.size) next else index
            var up = index - spanCount
            // Top-row options point up to themselves.
            if (up < 0) {
                up = index
            }
            var down = index + spanCount
            // No option below: down goes to the first visible button, or is left unset when
            // neither shows.
            if (down >= optionViews.size) {
                down = -1
            }
            optionView.nextFocusLeftId = optionViews[left].id
            optionView.nextFocusRightId = optionViews[right].id
            optionView.nextFocusUpId = optionViews[up].id
            if (down >= 0) {
                optionView.nextFocusDownId = optionViews[down].id
            } else if (primaryButton.visibility == 0) {
                optionView.nextFocusDownId = primaryButton.id
            } else if (secondaryButton.visibility == 0) {
                optionView.nextFocusDownId = secondaryButton.id
            }
        }
        // The last option links to the primary button both ways, overriding the down link the loop
        // gave it.
        if (primaryButton.visibility == 0) {
            val last = optionViews.lastOrNull()
            if (last != null) {
                primaryButton.nextFocusUpId = last.id
                last.nextFocusDownId = primaryButton.id
            }
        }
        if (secondaryButton.visibility == 0) {
            // The secondary button sits below the primary when both show, else directly below the
            // last option.
            val above: View? = if (primaryButton.visibility == 0) primaryButton else optionViews.lastOrNull()
            if (above != null) {
                secondaryButton.nextFocusUpId = above.id
                above.nextFocusDownId = secondaryButton.id
            }
            if (primaryButton.visibility == 0) {
                primaryButton.nextFocusDownId = secondaryButton.id
            }
        }
        // With no options, focus starts on a button instead.
        if (options.isEmpty() && primaryButton.visibility == 0) {
            primaryButton.requestFocus()
        } else if (options.isEmpty() && secondaryButton.visibility == 0) {
            secondaryButton.requestFocus()
        }
        loadUrl(dialog, isDockerMode)
        dialog.show()
        // Requests one more layout of the surface, queued after show.
        root.findViewById<LinearLayout>(R.id.layoutDialogSurface).let { surface -> surface.post { surface.requestLayout() } }
    }

    // Touch counterpart of showTvOptionDialog: a centred card over a full-screen transparent
    // window. The card width and list height are worked out from the window size before show, and
    // the list scrolls when the card would be too tall. It takes no message, so an empty list with
    // no button labels shows nothing.
    fun showQualityPicker(
        title: String,
        options: List<String>,
        isDockerMode: Boolean,
        selectedIndex: Int,
        indicatorColors: List<Int> = emptyList(),
        columns: Int,
        landscapeColumns: Int? = null,
        primaryLabel: String? = null,
        primaryAction: (() -> Unit)? = null,
        secondaryLabel: String? = null,
        secondaryAction: (() -> Unit)? = null,
        horizontalActions: Boolean = false,
        onSelect: (Int) -> Unit
    ) {
        if (options.isEmpty() && primaryLabel == null && secondaryLabel == null) {
            return
        }
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        val root = activity.layoutInflater.inflate(R.layout.dialog_player_mobile_selection, null)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        if (window != null) {
            window.setLayout(-1, -1)
            window.setBackgroundDrawable(ColorDrawable(0))
            val attributes = window.attributes
            attributes.windowAnimations = 0
            window.attributes = attributes
        }
        val dismissLayer = root.findViewById<FrameLayout>(R.id.dialogDismissLayer)
        val surface = root.findViewById<LinearLayout>(R.id.layoutDialogSurface)
        val titleView = root.findViewById<TextView>(R.id.tvDialogTitle)
        val scroll = root.findViewById<NestedScrollView>(R.id.scrollDialogOptions)
        val container = root.findViewById<GridLayout>(R.id.containerDialogOptions)
        val divider = root.findViewById<View>(R.id.dividerDialogAction)
        val actionsLayout = root.findViewById<LinearLayout>(R.id.layoutDialogActions)
        val primaryButton = root.findViewById<TextView>(R.id.btnDialogAction)
        val secondaryButton = root.findViewById<TextView>(R.id.btnDialogSecondaryAction)
        titleView.text = title
        // The full-screen layer behind the card dismisses; the card consumes its own clicks so
        // they never reach this layer.
        dismissLayer.setOnClickListener(DismissAndInvokeClickListener(dialog, null, 14))
        surface.setOnClickListener(ConsumeClickListener())
        val hasPrimary = primaryLabel != null && !primaryLabel.isBlank() && primaryAction != null
        val hasSecondary = secondaryLabel != null && !secondaryLabel.isBlank() && secondaryAction != null
        divider.visibility = if (!hasPrimary && !hasSecondary) 8 else 0
        actionsLayout.visibility = if (!hasPrimary && !hasSecondary) 8 else 0
        actionsLayout.orientation = if (horizontalActions) 0 else 1
        val density = activity.resources.displayMetrics.density
        if (horizontalActions) {
            val primaryParams = LinearLayout.LayoutParams(0, -2, 1f)
            val topMargin = (12 * density).toInt()
            primaryParams.topMargin = topMargin
            val sideMargin = (6 * density).toInt()
            primaryParams.marginEnd = sideMargin
            primaryButton.layoutParams = primaryParams
            val secondaryParams = LinearLayout.LayoutParams(0, -2, 1f)
            secondaryParams.topMargin = topMargin
            secondaryParams.marginStart = sideMargin
            secondaryButton.layoutParams = secondaryParams
        } else {
            val primaryParams = LinearLayout.LayoutParams(-1, -2)
            primaryParams.topMargin = (12 * density).toInt()
            primaryButton.layoutParams = primaryParams
            val secondaryParams = LinearLayout.LayoutParams(-1, -2)
            secondaryParams.topMargin = (8 * density).toInt()
            secondaryButton.layoutParams = secondaryParams
        }
        primaryButton.visibility = if (hasPrimary) 0 else 8
        if (hasPrimary) {
            primaryButton.text = primaryLabel
            primaryButton.setOnClickListener(DialogActionClickListener(dialog, primaryAction, 2))
        } else {
            // Hidden buttons also lose their listeners.
            primaryButton.setOnClickListener(null)
        }
        secondaryButton.visibility = if (hasSecondary) 0 else 8
        if (hasSecondary) {
            secondaryButton.text = secondaryLabel
            secondaryButton.setOnClickListener(DialogActionClickListener(dialog, secondaryAction, 3))
        } else {
            secondaryButton.setOnClickListener(null)
        }
        val isLandscape = activity.resources.configuration.orientation == 2
        // Landscape with three or more landscape columns sets the card to 60% of the screen width;
        // the computed width further down then replaces it.
        if (isLandscape && landscapeColumns != null && landscapeColumns >= 3) {
            val params = surface.layoutParams as? FrameLayout.LayoutParams
            if (params != null) {
                params.width = (activity.resources.displayMetrics.widthPixels * 0.6f).toInt()
            }
            surface.layoutParams = params
        }
        var columnCount = columns
        if (isLandscape && landscapeColumns != null) {
            columnCount = landscapeColumns
        }
        // Same column rule as the TV dialog, using the landscape count in landscape when one is
        // given.
        val spanCount = if (options.size > 1) minOf(columnCount.coerceAtLeast(1), options.size) else 1
        val selected = selectedIndex.coerceIn(-1, options.lastIndex)
        scroll.visibility = if (options.isEmpty()) 8 else 0
        container.columnCount = spanCount
        // Removes any views the container already has before the options are added.
        container.removeAllViews()
        options.forEachIndexed { index, label ->
            val item = activity.layoutInflater.inflate(R.layout.item_dialog_option_mobile, container, false)
            val optionRoot = item.findViewById<LinearLayout>(R.id.optionRoot)
            val labelView = item.findViewById<TextView>(R.id.tvOptionLabel)
            val indicator = item.findViewById<ImageView>(R.id.ivOptionIndicator)
            labelView.text = label
            val isSelected = index == selected
            optionRoot.isSelected = isSelected
            labelView.setTextColor(if (isSelected) Color.parseColor("#8FE9FF") else -1)
            labelView.setTypeface(null, if (isSelected) 1 else 0)
            val indicatorColor = indicatorColors.getOrNull(index)
            if (indicatorColor != null) {
                // Indicator colors replace the play icon and always show; otherwise the tinted
                // play icon marks only the selected option.
                indicator.imageTintList = null
                indicator.setImageDrawable(qualityHeightValues(indicatorColor, 11))
                indicator.visibility = 0
            } else {
                indicator.setImageResource(R.drawable.ic_play)
                indicator.imageTintList = ColorStateList.valueOf(Color.parseColor("#8FE9FF"))
                indicator.visibility = if (isSelected) 0 else 8
            }
            val params = GridLayout.LayoutParams()
            params.width = if (spanCount == 1) -1 else 0
            params.height = -2
            params.rowSpec = GridLayout.spec(index / spanCount)
            params.columnSpec = if (spanCount == 1) {
                GridLayout.spec(0, GridLayout.FILL, 1f)
            } else {
                GridLayout.spec(index % spanCount, GridLayout.FILL, 1f)
            }
            params.setGravity(7)
            item.layoutParams = params
            optionRoot.setOnClickListener(OptionClickListener(onSelect, index, dialog, 1))
            container.addView(item)
        }
        val displayMetrics = activity.resources.displayMetrics
        val decorWidth = activity.window.decorView.width
        // The decor view measures 0 before its first layout; the display size stands in then.
        val windowWidth = if (decorWidth > 0) decorWidth else displayMetrics.widthPixels
        val decorHeight = activity.window.decorView.height
        val windowHeight = if (decorHeight > 0) decorHeight else displayMetrics.heightPixels
        val isWide = windowWidth > windowHeight
        // Sizes depend on window shape and column count. Example portrait 1080 by 2340: margin 86,
        // preferred 842, min 669 and max 908, so the card is 842 px wide. Wide with three or more
        // columns the card prefers 60% of the width.
        val horizontalMargin = (windowWidth * when {
            isWide && spanCount >= 3 -> 0.04f
            isWide -> 0.06f
            else -> 0.08f
        }).toInt()
        val preferredWidth = (windowWidth * when {
            isWide && spanCount >= 3 -> 0.6f
            isWide -> 0.36f
            else -> 0.78f
        }).toInt()
        val minWidth = (windowWidth * when {
            isWide && spanCount >= 3 -> 0.54f
            isWide -> 0.28f
            else -> 0.62f
        }).toInt()
        val maxWidth = windowWidth - horizontalMargin * 2
        // When margins leave less room than the minimum, the upper bound is raised to the minimum
        // so coerceIn never gets an inverted range.
        val surfaceWidth = preferredWidth.coerceIn(minWidth, if (maxWidth < minWidth) minWidth else maxWidth)
        val surfaceParams = surface.layoutParams as? FrameLayout.LayoutParams
        if (surfaceParams != null) {
            surfaceParams.width = surfaceWidth
            surface.layoutParams = surfaceParams
        }
        // Height cap: 72% of the window when wide, 58% otherwise.
        val maxHeight = (windowHeight * (if (isWide) 0.72f else 0.58f)).toInt()
        // Measured at the final width with unbounded height to learn the height the card wants
        // before layout.
        surface.measure(
            View.MeasureSpec.makeMeasureSpec(surfaceWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val measuredHeight = surface.measuredHeight
        // Too tall: the scroll area shrinks by the overflow but keeps at least 120 dp.
        // scroll.height is 0 before layout, so the measured height from the call above is used.
        // Example: cap 1357, wanted 1600 and scroll 1400 give a 1157 px scroll area.
        if (measuredHeight > maxHeight) {
            val overflow = measuredHeight - maxHeight
            val scrollHeight = maxOf(scroll.height, scroll.measuredHeight)
            val minScrollHeight = dpToPx(120)
            val scrollParams = scroll.layoutParams
            scrollParams.height = maxOf(scrollHeight - overflow, minScrollHeight)
            scroll.layoutParams = scrollParams
            scroll.requestLayout()
        } else {
            // Fits: the scroll area wraps its content (-2).
            val scrollParams = scroll.layoutParams
            scrollParams.height = -2
            scroll.layoutParams = scrollParams
        }
        loadUrl(dialog, isDockerMode)
        dialog.show()
    }
}
