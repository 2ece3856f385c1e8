/*
 * Keeps a source container view and styles a toggle row for an enabled or disabled state. It sets
 * the row and status activated flags, the switch's checked state, the status string and the text
 * colours together, so they always agree.
 */
package app.tv.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.scroll.BaseViewHolder
import com.lordedex.app.R

class SourceToggleHolder(val owner: SourceDrawerAdapter, view: View) : BaseViewHolder(view) {

    val sourceContainer: ViewGroup = view.findViewById(R.id.layoutSourceContainer)

    fun bindToggle(
        rowView: View,
        titleView: TextView,
        subtitleView: TextView?,
        statusView: TextView,
        toggle: SwitchCompat,
        enabled: Boolean
    ) {
        val context = itemView.context

        rowView.isActivated = enabled
        toggle.isChecked = enabled
        statusView.isActivated = enabled

        statusView.text = context.getString(if (enabled) R.string.source_toggle_state_enabled else R.string.source_toggle_state_disabled)
        // Enabled rows raise each text one emphasis level. The title goes from medium to high, the
        // subtitle from low to medium and the status from medium to high. A null subtitleView is
        // skipped.
        if (enabled) {
            titleView.setTextColor(ContextCompat.getColor(context, R.color.text_high_emphasis))
            subtitleView?.setTextColor(ContextCompat.getColor(context, R.color.text_medium_emphasis))
            statusView.setTextColor(ContextCompat.getColor(context, R.color.text_high_emphasis))
        } else {
            titleView.setTextColor(ContextCompat.getColor(context, R.color.text_medium_emphasis))
            subtitleView?.setTextColor(ContextCompat.getColor(context, R.color.text_low_emphasis))
            statusView.setTextColor(ContextCompat.getColor(context, R.color.text_medium_emphasis))
        }
    }
}
