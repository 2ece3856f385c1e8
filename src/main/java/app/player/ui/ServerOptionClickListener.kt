/*
 * Opens the TV server picker for the download dialog. Each click builds a QualitySelectionHandler
 * from the many shared refs, views, streams and lists this listener holds. It then shows the
 * server names with the handler, wrapped in a CallbackAdapter, as the selection callback. The
 * current selected index becomes the dialog's initial choice.
 */
package app.player.ui

import android.view.View
import android.widget.Spinner
import android.widget.TextView

import com.lordedex.app.data.model.UnifiedStream

import app.auth.CallbackAdapter
import app.extractor.ExtractorManager

import kotlin.jvm.internal.Ref

import java.util.ArrayList

class ServerOptionClickListener(
    private val serverNames: ArrayList<String>,
    private val selectedIndex: Ref.IntRef,
    private val pendingStreamRef: Ref.ObjectRef<List<String>>,
    private val choiceIndex: Ref.IntRef,
    private val label: TextView,
    private val selectedLabel: String,
    private val streamCallback: Ref.ObjectRef<TextView?>,
    private val serverCallback: Ref.ObjectRef<android.widget.ArrayAdapter<String>?>,
    private val sourceHolder: List<DownloadServerOption>,
    private val streams: List<app.extractor.ExtractorStream>?,
    private val unifiedStream: UnifiedStream?,
    private val streamRequest: ExtractorManager,
    private val controller: PlayerTrackDialogs,
    private val qualities: List<Int>,
    private val servers: List<UnifiedStream>,
    private val currentServer: String?,
    private val serverList: List<UnifiedStream>?,
    private val primary: Boolean,
    private val spinner: Spinner,
    private val showDialogFlag: Boolean
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The index is captured before the handler is built, so the dialog opens on the selection
        // that was current when the click happened.
        val i2 = selectedIndex.element
        val handler = QualitySelectionHandler(
            pendingStreamRef, choiceIndex, selectedIndex,
            label, serverNames, selectedLabel,
            streamCallback, serverCallback, sourceHolder,
            streams, unifiedStream,
            streamRequest, controller,
            qualities, servers, currentServer,
            serverList, primary, spinner
        )
        // With no server names the handler is built but no dialog is shown.
        if (serverNames.isEmpty()) {
            return
        }
        // The wrapped handler is invoked by the dialog when a server is chosen, and the same
        // selectedIndex and ref objects are shared with it.
        val wrapped = CallbackAdapter(6, handler)
        controller.showTvOptionDialog("Pilih Server", serverNames, showDialogFlag, i2, columns = 5, onSelect = wrapped)
    }
}
