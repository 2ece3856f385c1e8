/*
 * Back-press callback that leaves selection mode on a DownloadFragment. It starts disabled, so it
 * only receives back presses after being enabled.
 */
package app.tv.ui

import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R

class EditModeBackHandler(private val settings: DownloadFragment, private val root: View) :
    OnBackPressedCallback(false) {

    @Override
    override fun handleOnBackPressed() {
        // With no selectedBookId the press is consumed but nothing changes.
        if (settings.selectedBookId != null) {
            if (settings.isTvMode) {
                settings.cancelSelection()
                settings.selectedBookId = null
                settings.lastScrolledPosition = RecyclerView.NO_POSITION
                settings.renderDownloads()
            } else {
                // The three controls are looked up in root each time, so root must contain those
                // ids.
                settings.setupNormalControls(
                    root.findViewById<TextView>(R.id.tvEditMode),
                    root.findViewById<TextView>(R.id.tvDeleteSelected),
                    root.findViewById<TextView>(R.id.tvSelectAll)
                )
                settings.selectedBookId = null
                settings.renderDownloads()
            }
        }
    }
}
