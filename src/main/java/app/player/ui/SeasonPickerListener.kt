/*
 * Opens a season chooser when the bound view is clicked. The chosen index is forwarded, together
 * with every captured reference, to PlayerTrackDialogs.selectSeason. The Ref holders are shared
 * with the code that built this listener, so the season change made there is visible to it.
 */
package app.player.ui

import android.view.View
import android.widget.CheckBox
import app.auth.CallbackAdapter
import app.auth.CallbackAdapter as CheckBoxStateLambda

class SeasonPickerListener(
    val choices: ArrayList<String>,
    val selectedSeason: kotlin.jvm.internal.Ref.IntRef,
    val tvMode: Boolean,
    val seasonEpisodes: List<SeasonGroup>,
    val seasons: kotlin.jvm.internal.Ref.ObjectRef<List<DownloadEpisodeModel>>,
    val episodeAdapter: EpisodeAdapter,
    val recyclerView: androidx.recyclerview.widget.RecyclerView,
    val episodes: kotlin.jvm.internal.Ref.ObjectRef<android.widget.TextView?>,
    val seasonChanged: kotlin.jvm.internal.Ref.BooleanRef,
    val checkBox: CheckBox,
    val onPlayInline: PlayerTrackDialogs,
    val compact: Boolean) : View.OnClickListener {

    public override fun onClick(v: View?) {
        // Read at click time, so the dialog preselects whichever season is current, not the one at
        // construction.
        val selected = selectedSeason.element
        val handler: (Int) -> Unit = { index ->
            PlayerTrackDialogs.selectSeason(tvMode, seasonEpisodes, selectedSeason, seasons, episodeAdapter, recyclerView, episodes, seasonChanged, checkBox, index)
        }

        // With no seasons no dialog opens and nothing changes.
        if (choices.isEmpty()) return

        // The handler is wrapped in CheckBoxStateLambda with 6 and handed to the dialog as its
        // selection callback.
        val criteria = CheckBoxStateLambda(6, handler)
        // The dialog has a fixed title, a five-column grid and the compact flag captured at
        // construction.
        onPlayInline.showTvOptionDialog(
            "Pilih Season",
            choices,
            compact,
            selected,
            columns = 5,
            onSelect = criteria
        )
    }
}
