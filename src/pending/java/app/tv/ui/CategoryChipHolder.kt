package app.tv.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R

/**
 * Holds the adapter so chip listeners created at bind can reach its state.
 */
class CategoryChipHolder(val adapter: CategoryChipAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val chip: TextView = itemView.findViewById(R.id.tv_category_chip)
}
