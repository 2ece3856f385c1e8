package app.scroll

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Common holder type of the chip and toggle lists, so one adapter can hand out several holder
 * kinds through a single view-holder type.
 */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
