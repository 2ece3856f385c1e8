package app.player.ui

import android.view.View
import android.widget.CheckBox
import app.player.ui.CheckBoxStateLambda
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.data.model.UnifiedSeason

/**
 * Opens the season chooser dialog. The picked season is handled by SeasonSelectedHandler, which
 * shares the same Ref holders so its changes are visible to the caller.
 */
class SeasonPickerListener(
    val choices: ArrayList<PlayerChoice>,
    val selectedSeason: kotlin.jvm.internal.Ref.IntRef,
    val tvMode: Boolean,
    val seasonEpisodes: List<UnifiedEpisode>,
    val seasons: kotlin.jvm.internal.Ref.ObjectRef<UnifiedSeason>,
    val episodeAdapter: EpisodeAdapter,
    val recyclerView: androidx.recyclerview.widget.RecyclerView,
    val episodes: kotlin.jvm.internal.Ref.ObjectRef<UnifiedEpisode>,
    val seasonChanged: kotlin.jvm.internal.Ref.BooleanRef,
    val checkBox: CheckBox,
    val onPlayInline: PlayerTrackDialogs,
    val compact: Boolean) : View.OnClickListener {

    public override fun onClick(v: View?) {
        val selected = selectedSeason.element
        val handler = SeasonSelectedHandler(tvMode, seasonEpisodes, selectedSeason, seasons, episodeAdapter, recyclerView, episodes, seasonChanged, checkBox)

        // With no seasons to offer, the click does nothing.
        if (choices.isEmpty()) return

        val criteria = CheckBoxStateLambda(6, handler)
        PlayerTrackDialogs.showTvOptionDialog(
            onPlayInline,
            "Pilih Season",
            choices,
            compact,
            selected,
            null,
            5,
            null,
            null,
            null,
            null,
            null,
            criteria,
            4048
        )
    }
}
