/*
 * Routes a click on a player control to its action by a fixed kind number; most actions have one
 * TV kind and one phone kind that share a branch. State is read and written through the controller
 * and its activity: resize mode, the stream lists, the selected stream, favorites and the lock.
 * Every picker is shown by controller.dialogManager. The settings and server pickers pass back a
 * picked index, while the quality picker passes back a label that is mapped back to a value.
 */
package app.player.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.download.FavoritesStore
import app.extractor.ExtractorStream
import com.lordedex.app.data.model.Video
import kotlinx.coroutines.launch

/**
 * Click handler of the player's controls, picked by kind: the TV control bar (0-11, 22), the
 * phone controller (12-21, 23, 24, 27-29) and the error buttons (25, 26).
 */
class UiClickListener(private val controller: PlayerUiController, private val kind: Int) : View.OnClickListener {

    /**
     * The clicked view is not used, and a kind with no branch does nothing.
     */
    override fun onClick(view: View?) {
        val activity = controller.activity
        val isTv = controller.isTv
        when (kind) {
            0, 12, 26 -> activity.onBackPressedDispatcher.onBackPressed()
            1, 14 -> showSettingsMenu(isTv)
            // The mode wraps modulo the label count: from 6 (Tinggi tetap) the next click gives 0
            // (Fit). It is applied before the toast reads its label.
            2, 15 -> {
                // Fit, fill (top), fill (bottom), zoom, fill, fixed width, fixed height, then fit again.
                controller.resizeMode = (controller.resizeMode + 1) % RESIZE_LABELS.size
                controller.applyResizeMode()
                Toast.makeText(activity, RESIZE_LABELS[controller.resizeMode], Toast.LENGTH_SHORT).show()
            }
            3, 29 -> controller.onPreviousEpisode()
            4, 28 -> controller.onNextEpisode()
            5, 17 -> showServerPicker(isTv)
            6, 18 -> showQualityPicker(isTv)
            7, 16 -> controller.toggleAutoNext()
            8 -> PlayerActionFactory(activity, 1).invoke()
            9, 20 -> controller.dialogManager.showAudioPicker(isTv, false)
            10, 23 -> PlayerActionFactory(activity, 8).invoke()
            11, 24 -> toggleFavorite()
            13 -> {
                // Requests the orientation the device is not in now; the sensor variants still let
                // the screen turn between the two directions of that orientation.
                val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                activity.requestedOrientation = if (landscape) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
            19 -> controller.dialogManager.showSubtitlePicker(isTv, false)
            21 -> controller.setLocked(true, false)
            22 -> controller.showTvEpisodePanel()
            // While a premium feature is pending, the error button opens the packages screen
            // instead of retrying.
            25 -> if (activity.pendingPremiumFeature != null) activity.openPremiumPackages() else controller.retryPlayback()
            27 -> controller.setLocked(false, true)
        }
    }

    /** Speed, audio, subtitle style and Widevine mode, each opening its own picker. */
    private fun showSettingsMenu(isTv: Boolean) {
        val dialogs = controller.dialogManager
        // Labels are taken from these pairs in order, so a picked index runs the action at that
        // index; ActionInvoker gets kind 0 on TV and 2 on phone.
        val actions = arrayListOf<Pair<String, () -> Unit>>(
            Pair("Kecepatan Pemutaran", PlayerSettingsAction(dialogs, isTv, isTv, 0)),
            Pair("Audio", PlayerSettingsAction(dialogs, isTv, false, 1)),
            Pair("Gaya Subtitle", PlayerSettingsAction(dialogs, isTv, false, 3)),
            Pair("Kompatibilitas Widevine", PlayerSettingsAction(dialogs, isTv, isTv, 2))
        )
        val labels = actions.map { it.first }
        if (isTv) {
            dialogs.showTvOptionDialog("Pengaturan", labels, false, columns = 1, onSelect = ActionInvoker(0, actions))
        } else {
            dialogs.showQualityPicker("Pengaturan", labels, false, -1, columns = 1, onSelect = ActionInvoker(2, actions))
        }
    }

    /** The title's streams by server; picking one switches to it at the current position. */
    private fun showServerPicker(isTv: Boolean) {
        val activity = controller.activity
        val streams = activity.streams
        // With no streams only a toast is shown, and no dialog opens.
        if (streams.isEmpty()) {
            Toast.makeText(activity, "Server lain tidak tersedia", Toast.LENGTH_SHORT).show()
            return
        }
        val dialogs = controller.dialogManager
        val labels = streams.mapIndexed { index, stream -> PlayerTrackDialogs.serverLabel(dialogs, stream, index, streams) }
        // Picking index i passes streams[i] and i from the list read when the picker was built;
        // selectedStreamIndex marks the current choice.
        val onSelect: (Int) -> Unit = { index -> SelectionLambda(0, activity).invoke(streams[index], index) }
        if (isTv) {
            dialogs.showTvOptionDialog("Pilih Server", labels, false, activity.selectedStreamIndex, columns = 5, onSelect = onSelect)
        } else {
            dialogs.showQualityPicker("Pilih Server", labels, false, activity.selectedStreamIndex, columns = 2, onSelect = onSelect)
        }
    }

    /**
     * Heights of the adaptive source ("Auto" first), else the qualities an extracted link offers,
     * else the qualities of the title's streams.
     */
    private fun showQualityPicker(isTv: Boolean) {
        val activity = controller.activity
        // Duplicates are dropped and the highest comes first: [720, 1080, 720] becomes [1080,
        // 720].
        val heights = activity.getQualityOptions().distinct().sortedDescending()
        val labels = ArrayList<String>()
        val values = ArrayList<Any?>()
        // Auto always sits at index 0 with a null value; labels and values grow in step, so a
        // label's index finds its value.
        labels.add("Auto")
        values.add(null)
        // Heights are used only for an HLS source; otherwise the first of the two lists below that
        // applies is shown.
        if (activity.hlsUrl != null && heights.isNotEmpty()) {
            heights.forEach { height ->
                labels.add("${height}p")
                values.add(height)
            }
        } else if (activity.availableSubtitleTracks != null) {
            activity.availableSubtitleTracks!!.forEach { stream ->
                labels.add(stream.quality)
                values.add(stream)
            }
        } else {
            // Streams with a blank quality are dropped, and only the first stream of each quality
            // is kept.
            activity.streams.filter { !it.quality.isNullOrBlank() }.distinctBy { it.quality }.forEach { stream ->
                labels.add(stream.quality!!)
                values.add(stream)
            }
        }
        // Auto alone leaves nothing to choose, so a toast replaces the picker.
        if (labels.size <= 1) {
            Toast.makeText(activity, "Kualitas lain tidak tersedia", Toast.LENGTH_SHORT).show()
            return
        }
        controller.dialogManager.toggleDisplayMode(labels, values, isTv, false, controller.qualityLabel, null, null) { label ->
            val value = values.getOrNull(labels.indexOf(label))
            val selector = QualitySelector(activity)
            // Null returns to Auto. An Int height is resolved in the activity's lifecycle scope,
            // which is cancelled when the activity is destroyed. A stream's height comes from
            // parseHeight and is 0 when it can't be parsed.
            when (value) {
                null -> selector.onQualitySelected("", 0, null)
                is Int -> activity.lifecycleScope.launch { resolveStreamSuspend(activity, value) }
                is ExtractorStream -> selector.onQualitySelected(value.url, parseHeight(value.quality) ?: 0, null)
                is com.lordedex.app.data.model.UnifiedStream ->
                    selector.onQualitySelected(value.url ?: "", value.quality?.let { parseHeight(it) } ?: 0, value)
            }
        }
    }

    /** Adds the title to the favorites, or removes it when it is there already. */
    private fun toggleFavorite() {
        val activity = controller.activity
        // bookId is used, or legacyVideoUrl when bookId is empty; when both are missing the click
        // changes nothing.
        val id = activity.bookId.ifEmpty { activity.legacyVideoUrl ?: return }
        // The same id and category pair is used for the check and for the stored video, so a title
        // added here is found on the next click.
        val kategori = activity.providerName.ifEmpty { "Legacy" }
        val store: FavoritesStore = activity.favoritesStore
        val video = Video(
            id, activity.videoTitle, activity.detail?.description ?: "", activity.legacyVideoUrl ?: "",
            activity.posterUrl ?: "", 0L, kategori,
            episodeCount = activity.episodes.size.takeIf { it > 0 },
            source = kategori,
            coverIsLandscape = activity.coverIsLandscape
        )
        if (store.isFavorite(id, kategori)) {
            store.removeFavorites(arrayListOf(video))
            Toast.makeText(activity, "Dihapus dari favorit", Toast.LENGTH_SHORT).show()
        } else {
            store.addFavorite(video)
            Toast.makeText(activity, "Ditambahkan ke favorit", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * The position in this list is the resizeMode value, and its size of 7 is the modulus used
         * when cycling.
         */
        private val RESIZE_LABELS = listOf("Fit", "Fill (atas)", "Fill (bawah)", "Zoom", "Fill", "Lebar tetap", "Tinggi tetap")
    }
}
