/*
 * Shows streaming sources as chips in the drawer grid and marks the chip that matches
 * selectedSource. updateItems replaces the list and the selection together, then rebinds every
 * chip. Each bind attaches new click and key listeners built from the adapter, the item and its
 * position.
 */
package app.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.auth.DialogActionClickListener
import com.lordedex.app.R

class SourceChipAdapter(
    val onSelect: (Any?) -> Boolean,
    val onFocus: (Any?) -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<HomeTvChipItem> = emptyList()
    var selectedSource: String? = null

    val itemViewType: Int = 3

    /** Columns of the drawer grid; DpadKeyListener keeps focus inside its edges. */
    var spanCount: Int = 3

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_tv_source_drawer_chip, parent, false)
        return SourceChipViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as SourceChipViewHolder
        val item = items[position]
        val source = item.source
        // The chip is compared with the adapter's selection at bind time, so a new selection only
        // shows after a rebind.
        val selected = source == holder.adapter.selectedSource
        holder.chip.apply {
            text = source
            isSelected = selected
            isFocusable = true
            // The chip is focusable for D-pad navigation but not in touch mode, so a tap does not
            // first take focus.
            isFocusableInTouchMode = false
            ChipStyler.applyChipState(this, item, selected)
            setOnClickListener(DialogActionClickListener(holder.adapter, item, source, 10))
            setOnKeyListener(DpadKeyListener(position, holder.adapter))
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(selectedSource: String?, items: List<HomeTvChipItem>) {
        // An equal list and an equal selection skip the full rebind.
        if (this.items == items && this.selectedSource == selectedSource) return
        this.items = items
        this.selectedSource = selectedSource
        notifyDataSetChanged()
    }

    fun indexOfSource(source: String?): Int {
        // Returns -1 for a null, blank or unmatched source, since indexOfFirst also gives -1 when
        // nothing matches.
        if (source.isNullOrBlank()) return -1
        return items.indexOfFirst { it.source == source }
    }
}
