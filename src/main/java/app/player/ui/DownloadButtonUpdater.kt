/*
 * Receives the current selection count, puts it on the download button, then resyncs the
 * select-all checkbox from the shared refs.
 */
package app.player.ui

import android.widget.Button
import android.widget.CheckBox

import kotlin.jvm.internal.Ref

import java.util.ArrayList

class DownloadButtonUpdater(
    private val button: Button,
    list: ArrayList<DownloadEpisodeModel>,
    private val checkedRef: Ref.BooleanRef,
    private val pendingRef: Ref.ObjectRef<List<DownloadEpisodeModel>>,
    private val checkBox: CheckBox
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        // For example, a count of 3 gives "Unduh Sekarang (3)", while zero or less shows only the
        // plain label.
        val str = if (count > 0) "Unduh Sekarang ($count)" else "Unduh Sekarang"
        button.setText(str)
        PlayerTrackDialogs.updateSelectAllState(checkedRef, pendingRef, checkBox)
    }
}
