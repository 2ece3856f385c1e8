/*
 * Holds one chip of DownloadAdapter's chip mode; the chip binding reads the adapter's items and
 * selectedTitle back through adapter.
 */
package app.tv.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R

class CategoryChipHolder2(val adapter: DownloadAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val chip: TextView = itemView.findViewById(R.id.tv_category_chip)
}
