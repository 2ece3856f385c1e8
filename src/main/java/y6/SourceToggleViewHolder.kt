/*
 * Holds one source toggle row and repaints it for either an enabled or a disabled state. The root
 * and the state label are marked activated, the switch is set to match, and the state label's text
 * swaps between two strings. The title, its end icon, the state label and the r text view switch
 * between emphasis color levels.
 */
package y6

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.b1_2
import com.lordedex.app.R
import app.scroll.BaseViewHolder
import app.ui.listeners.OptionListAdapter

/**
 * The binding's p view becomes the holder's root and must be a LinearLayout, or the cast throws.
 */
class SourceToggleViewHolder(
    val owner: OptionListAdapter,
    val binding: b1_2
) : BaseViewHolder(binding.p as LinearLayout) {

    /**
     * Every property is set for both states, so calling this again on a reused row leaves nothing
     * stale from the earlier state.
     */
    fun applyState(enabled: Boolean) {
        val root = binding.p as LinearLayout
        val title = binding.s as TextView
        root.isActivated = enabled
        (binding.q as SwitchCompat).isChecked = enabled
        val stateLabel = binding.t as TextView
        stateLabel.isActivated = enabled
        stateLabel.text = root.context.getString(
            if (enabled) R.string.source_toggle_state_enabled else R.string.source_toggle_state_disabled
        )
        title.setTextColor(
            ContextCompat.getColor(
                root.context,
                if (enabled) R.color.text_high_emphasis else R.color.text_medium_emphasis
            )
        )
        val titleIconTint = ContextCompat.getColor(
            root.context,
            if (enabled) R.color.text_high_emphasis else R.color.text_medium_emphasis
        )
        // Only the end drawable at index 2 of start, top, end and bottom is tinted, and a missing
        // drawable is skipped.
        title.compoundDrawablesRelative.getOrNull(2)?.let { endIcon ->
            DrawableCompat.setTint(endIcon, titleIconTint)
        }
        // The state label uses high or medium emphasis, while the r text view after it drops one
        // level further, to medium or low.
        stateLabel.setTextColor(
            ContextCompat.getColor(
                root.context,
                if (enabled) R.color.text_high_emphasis else R.color.text_medium_emphasis
            )
        )
        (binding.r as TextView).setTextColor(
            ContextCompat.getColor(
                root.context,
                if (enabled) R.color.text_medium_emphasis else R.color.text_low_emphasis
            )
        )
    }
}
