package app.ui.listeners

import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.q_2
import app.collect.ListFactory
import app.media.PlaybackMeta
import app.media.PlaybackSource
import app.media.PlayerContext
import app.player.MediaPlayerEngine
import app.player.tracks.TrackParameters
import app.player.tracks.TrackSelectionParams
import app.tv.ui.CategoryChipHolder2
import app.tv.ui.DownloadAdapter
import app.tv.ui.HomeTvChipItem
import com.lordedex.app.ui.settings.SettingsActivity

// One click listener class shared by several views; kind selects how the arguments are read.
class ClickHandler(val arg1: Any, val arg2: Any, val arg3: Any, val arg4: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val f = arg1 as AccountFragment
                val playerHost = arg2 as PlayerContext
                val group = arg3 as PlaybackMeta
                val entry = arg4 as TrackEntry
                val player = playerHost as q_2
                // Unless f(29) holds for the player, the click does nothing and the popup stays
                // open.
                if (player.f(29)) {
                    val exo = player as MediaPlayerEngine
                    val currentParameters = exo.trackParameters() as TrackParameters
                    val parameters = TrackSelectionParams(currentParameters)
                    // Overrides this group with only the chosen track index. The track type is
                    // re-enabled so the override can take effect.
                    parameters.addOverride(PlaybackSource(group, ListFactory.of(entry.trackIndex)))
                    parameters.setTypeDisabled(entry.info.group.type, false)
                    exo.applyTrackParameters(parameters.build())
                    val subtext = entry.label
                    when (f.kind) {
                        // Only kind 0 records the chosen label, as the subtitle of option row 1.
                        0 -> (f.controls.optionsAdapter.subtitles as Array<String?>)[1] = subtext
                        else -> {}
                    }
                    f.host.window.dismiss()
                }
            }
            1 -> {
                val f = arg1 as DownloadAdapter
                val item = arg2 as HomeTvChipItem
                val categoryId = arg3 as String
                val holder = arg4 as CategoryChipHolder2
                // Clicking the already selected category, or an item that cannot be selected, does
                // nothing.
                if ((f.canSelect as (HomeTvChipItem) -> Boolean).invoke(item) && (f.selectedId as String?) != categoryId) {
                    f.selectCategory(holder.positionInAdapter(), categoryId)
                }
            }
            else -> {
                val switch = arg1 as SwitchCompat
                val onToggle = arg2 as (Boolean) -> Unit
                val context = arg3 as SettingsActivity
                val sourceName = arg4 as String
                // The row click flips the switch itself, and the callback receives the new checked
                // value.
                val newValue = !switch.isChecked
                switch.isChecked = newValue
                onToggle.invoke(newValue)
                Toast.makeText(context, sourceName, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
