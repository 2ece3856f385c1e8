/*
 * Spinner listener that hands each chosen position, together with the season list, shared refs and
 * views it holds, to PlayerTrackDialogs.selectSeason. The Ref fields let selectSeason update the
 * selected season, episode list, pending-load view and loading flag, which the creator also reads.
 */
package app.player.ui

import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Forwards spinner selections to [selectEpisodeGroup].
 */
class TrackSelectionListener(
    val isSeries: Boolean,
    val seasons: List<SeasonGroup>,
    val selectedSeason: Ref.IntRef,
    val episodes: Ref.ObjectRef<List<DownloadEpisodeModel>>,
    val adapter: EpisodeAdapter,
    val recyclerView: RecyclerView,
    val pendingLoad: Ref.ObjectRef<android.widget.TextView?>,
    val isLoading: Ref.BooleanRef,
    val selectAllCheckBox: CheckBox,
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        PlayerTrackDialogs.selectSeason(
            isSeries,
            seasons,
            selectedSeason,
            episodes,
            adapter,
            recyclerView,
            pendingLoad,
            isLoading,
            selectAllCheckBox,
            position,
        )
    }

    /**
     * Clearing the selection does nothing, so the previously selected season stays loaded.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
