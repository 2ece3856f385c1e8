/*
 * Holds one chip for CategoryChipAdapter, looking up its tv_category_chip text view once when the
 * holder is built.
 */
package app.tv.ui

import android.view.View
import android.widget.TextView
import app.scroll.BaseViewHolder
import com.lordedex.app.R

class CategoryChipHolder(val adapter: CategoryChipAdapter, itemView: View) : BaseViewHolder(itemView) {
    val chip: TextView = itemView.findViewById(R.id.tv_category_chip)
}
