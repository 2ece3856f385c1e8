/*
 * Saves a chosen quality and restarts playback on the PlayerActivity at the current position.
 * onQualitySelected writes the height and label to the video_prefs preferences, sets the
 * activity's auto-quality flag, then takes one of two paths. With an empty URL it asks the
 * activity to play by preferred height. Otherwise it resolves the matching stream, updates the
 * selected index and plays that URL with its headers and split source. Playback calls are launched
 * in the activity's lifecycleScope, so they are cancelled along with the activity.
 */
package app.player.ui

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity
import kotlinx.coroutines.launch

/** Stores the chosen quality and switches playback to the matching stream. */
class QualitySelector(
        val activity: PlayerActivity,
) : Function<Unit> {

        fun onQualitySelected(url: String, height: Int, stream: UnifiedStream?) {
                // Negative heights are stored as 0.
                val cleanHeight = if (height > 0) height else 0
                val cleanLabel = stream?.quality?.trim() ?: ""

                activity
                        .getSharedPreferences("video_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("preferred_quality", cleanHeight)
                        .putString("preferred_quality_label", cleanLabel)
                        .apply()

                // Auto mode is switched on only for a call with no URL, no height and no stream,
                // such as onQualitySelected("", 0, null).
                activity.isAutoQuality = url.isEmpty() && height == 0 && stream == null
                if (height > 0 || stream != null) activity.isAutoQuality = false

                // The position is read before any relaunch so the new stream resumes where the old
                // one was. With no player it starts at 0.
                val currentPos = activity.playerManager.player?.currentPosition ?: 0L

                if (url.isEmpty()) {
                        if (height == 0) {
                                // A height of 0 asks play for automatic quality.
                                activity.lifecycleScope.launch { activity.play(preferredQuality = 0) }
                        } else {
                                activity.lifecycleScope.launch {
                                        activity.play(preferredQuality = height)
                                }
                        }
                } else {
                        // While subtitle tracks are known, no stream is resolved. The header,
                        // source and index steps below then fall back to null or are skipped, and
                        // only the URL is played.
                        val actualStream =
                                when {
                                        activity.availableSubtitleTracks != null -> null
                                        stream != null -> stream
                                        else ->
                                                activity.streams.find {
                                                        it.url == url ||
                                                                it.masterUrl == url ||
                                                                it.video?.firstOrNull() == url
                                                }
                                }

                        // The label is taken from the given stream first, then the resolved
                        // stream, then the height. For example, 720 with blank qualities gives
                        // "720p", and height 0 gives "Auto".
                        val formattedQuality =
                                stream?.quality?.takeUnless { it.isBlank() }
                                        ?: actualStream?.quality?.takeUnless { it.isBlank() }
                                                ?: if (height > 0) "${height}p" else "Auto"

                        if (activity.availableSubtitleTracks == null) {
                                var idx = -1
                                if (actualStream != null) {
                                        // Identity is matched first, then isSameStream, then the
                                        // URL, so a copy of a listed stream still selects the
                                        // right row.
                                        idx = activity.streams.indexOfFirst { s -> s === actualStream }
                                        if (idx < 0) {
                                                idx =
                                                        activity.streams.indexOfFirst { s ->
                                                                PlayerActivity.isSameStream(s, actualStream)
                                                        }
                                        }
                                }
                                if (idx < 0) {
                                        idx =
                                                activity.streams.indexOfFirst { s ->
                                                        s.url == url ||
                                                                s.masterUrl == url ||
                                                                s.video?.firstOrNull() == url
                                                }
                                }
                                // When nothing matches, selectedStreamIndex keeps its old value.
                                if (idx >= 0) {
                                        activity.selectedStreamIndex = idx
                                }
                        }

                        val headers =
                                if (activity.availableSubtitleTracks != null) {
                                        null
                                } else {
                                        actualStream?.headers
                                }
                        val source =
                                if (actualStream != null) {
                                        // Split URLs are built only from a resolved stream.
                                        // Otherwise play gets a null source.
                                        PlayerActivity.splitStreamUrls(actualStream)
                                } else {
                                        null
                                }
                        activity.lifecycleScope.launch {
                                activity.play(
                                        url,
                                        headers,
                                        source,
                                        currentPos,
                                        formattedQuality,
                                        actualStream,
                                )
                        }
                }
        }
}
