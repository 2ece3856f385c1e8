/*
 * Keeps the adapter that created this holder and the chip TextView, which is looked up once per
 * inflated view.
 */
package app.tv.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R

class SourceChipViewHolder(
    val adapter: SourceChipAdapter,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    val chip: TextView = itemView.findViewById(R.id.tv_home_tv_source_drawer_chip)
}
