package app.tv.ui

import android.graphics.Color
import android.widget.TextView
import com.lordedex.app.R

/** Styles a home source or category chip from its item and selection. */
object ChipStyler {
    /**
     * A selected chip reads white, others grey. A source under maintenance is dimmed and a premium
     * one carries the lock icon before its label.
     */
    @JvmStatic
    fun applyChipState(chip: TextView, item: HomeTvChipItem, selected: Boolean) {
        chip.setTextColor(if (selected) Color.WHITE else Color.parseColor("#FFB4BFCB"))
        chip.alpha = if (item.isMaintenance) 0.5f else 1f
        chip.setCompoundDrawablesRelativeWithIntrinsicBounds(if (item.isPremium) R.drawable.ic_lock else 0, 0, 0, 0)
    }
}
