/*
 * Handles a toggle of the select-all checkbox by copying its state onto every episode in the
 * adapter, then refreshing the rows, the selected count and the checkbox.
 */
package app.player.ui

import android.widget.CheckBox
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

/**
 * Aplica o estado do checkbox "Selecionar Todos" a todos os itens e ressincroniza a caixa.
 */
class SelectAllListener(
    private val selectAllListenerEnabled: Ref.BooleanRef,
    private val itemsRef: Ref.ObjectRef<List<DownloadEpisodeModel>>,
    private val episodeAdapter: EpisodeAdapter,
    private val selectAllCheckBox: CheckBox
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // A true flag or an empty item list turns the toggle into a no-op, so nothing is marked or
        // redrawn.
        if (selectAllListenerEnabled.element || itemsRef.element.isEmpty()) {
            return
        }
        for (episode in episodeAdapter.episodes) {
            episode.isSelected = isChecked
        }
        episodeAdapter.notifyDataSetChanged()
        episodeAdapter.reportSelectedCount()
        PlayerTrackDialogs.updateSelectAllState(selectAllListenerEnabled, itemsRef, selectAllCheckBox)
    }
}
