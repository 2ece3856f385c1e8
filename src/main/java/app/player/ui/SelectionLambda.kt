/*
 * Bundles several two-argument callbacks in one class, with mode choosing the behaviour and target
 * giving the object it acts on. Mode 0 switches the player to a picked stream. Modes 1 and 2 find
 * the next delimiter in a character sequence and return its index with the matched length. Any
 * other mode toggles a source on or off in preferences. Arguments are cast without checks, so each
 * call site must pass the types its mode expects, or a ClassCastException is thrown.
 */
package app.player.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.playback.AppPreferences
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.settings.SourceSettingsActivity
import kotlinx.coroutines.launch

/** Two-argument callback shared by several call sites; [mode] selects the behaviour. */
class SelectionLambda(val mode: Int, val target: Any?) : (Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?): Any? {
        when (mode) {
            0 -> {
                // A stream was picked from the player's stream list.
                val activity = target as PlayerActivity
                val stream = first as UnifiedStream
                val index = second as Int
                activity.selectedStreamIndex = index
                activity.uiController.hideEpisodePanel(false)
                val position = activity.playerManager.player?.currentPosition ?: 0L
                // A stream in the same server group as the playing source is reloaded in place at
                // the saved position. A null current source or a different group goes through
                // switchStream with split URLs instead.
                if (activity.currentSource?.let { PlayerTrackDialogs.serverGroupKey(it, activity.extractorManager) == PlayerTrackDialogs.serverGroupKey(stream, activity.extractorManager) } == true) {
                    activity.reloadStream(
                        stream.url ?: "",
                        stream.headers,
                        position,
                        stream.quality ?: "Auto",
                    )
                } else {
                    val source = PlayerActivity.splitStreamUrls(stream)
                    activity.lifecycleScope.launch { activity.switchStream(source, stream, position) }
                }
                return Unit
            }
            1 -> {
                // Next delimiter position among single characters.
                val delimiters = target as CharArray
                val sequence = first as CharSequence
                val startIndex = second as Int
                // The search is case-sensitive, and a hit is reported with length 1. For example,
                // ',' in "a,b" from 0 gives (1, 1), and no hit gives null.
                val index = sequence.indexOfAny(delimiters, startIndex, false)
                return if (index >= 0) Pair(index, 1) else null
            }
            2 -> {
                // Next delimiter position among strings, with the matched length.
                @Suppress("UNCHECKED_CAST")
                val delimiters = target as List<String>
                val sequence = first as CharSequence
                val startIndex = second as Int
                val match: Pair<Int, String>? =
                    if (delimiters.size == 1) {
                        val delimiter = delimiters.single()
                        val index = sequence.indexOf(delimiter, startIndex, false)
                        if (index >= 0) Pair(index, delimiter) else null
                    } else {
                        // The range includes sequence.length, so an empty delimiter can still
                        // match at the end. A negative start index is clamped to 0.
                        val indices = startIndex.coerceAtLeast(0)..sequence.length
                        var found: Pair<Int, String>? = null
                        if (sequence is String) {
                            for (i in indices) {
                                val delimiter =
                                    delimiters.firstOrNull { it.regionMatches(0, sequence, i, it.length, false) }
                                if (delimiter != null) {
                                    found = Pair(i, delimiter)
                                    break
                                }
                            }
                        } else {
                            for (i in indices) {
                                val delimiter =
                                    delimiters.firstOrNull { it.regionMatches(0, sequence, i, it.length, false) }
                                if (delimiter != null) {
                                    found = Pair(i, delimiter)
                                    break
                                }
                            }
                        }
                        found
                    }
                // Only the index and the length are returned, for example (4, 2) for "--" found at
                // index 4.
                return match?.let { Pair(it.first, it.second.length) }
            }
            else -> {
                // A source was switched on or off in the source settings.
                val activity = target as SourceSettingsActivity
                val source = first as StreamingModel
                val enabled = second as Boolean
                val preferences = activity.preferenceManager
                // The normalized id is the key for both the disabled set and the pending review
                // set.
                val key = AppPreferences.normalizeModelId(source.id)
                // The stored set is copied into a mutable set, so the saved value changes only
                // through saveDisabledModels.
                val disabled = preferences.getDisabledModels().toMutableSet()
                if (enabled) {
                    disabled.remove(key)
                } else {
                    disabled.add(key)
                }
                preferences.saveDisabledModels(disabled)
                val flagged = preferences.getPendingModelReviewIds().toMutableSet()
                // Toggling a model either way clears its pending review flag. The review ids are
                // saved again only if the model was flagged.
                if (flagged.remove(key)) {
                    preferences.savePendingModelReviewIds(flagged)
                }
                // The toast shows the source name followed by the word for its new state.
                val state = if (enabled) "diaktifkan" else "dinonaktifkan"
                Toast.makeText(activity, source.name + " " + state + ".", Toast.LENGTH_SHORT).show()
                return Unit
            }
        }
    }
}
