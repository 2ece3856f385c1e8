/*
 * Binds category strings to chip views, marking the chip whose position equals selectedIndex as
 * selected and giving each chip a click listener that carries its holder, adapter and category. In
 * TV mode chips become D-pad focusable with fixed focus targets and a key listener that knows
 * their position. Otherwise chips are made non-focusable. selectedIndex is only read while
 * binding, so a changed value shows only on rows that are bound again.
 */
package app.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.auth.DialogActionClickListener
import app.scroll.BaseAdapter
import app.scroll.BaseViewHolder
import com.lordedex.app.R

class CategoryChipAdapter(
    var categories: List<String>,
    val tvMode: Boolean,
    val onClick: (Any?) -> Any?,
    val onFocus: (Any?) -> Any?,
    val onKey: (Any?) -> Any?
) : BaseAdapter() {

    var selectedIndex: Int = 0

    init {
        // Each ID is the hash of the category string, so a chip keeps its ID when the list is
        // replaced, as long as its text stays the same.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = categories.size

    override fun getItemId(position: Int): Long = categories[position].hashCode().toLong()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val chipHolder = holder as CategoryChipHolder
        val category = categories[position]

        val chip = chipHolder.chip
        chip.text = category
        val adapter = chipHolder.adapter
        chip.isSelected = position == adapter.selectedIndex
        chip.setOnClickListener(DialogActionClickListener(chipHolder, adapter, category, 7))
        if (adapter.tvMode) {
            chip.isFocusable = true
            chip.isFocusableInTouchMode = false
            // -1 equals View.NO_ID, which leaves left, and right for every chip except the last,
            // to the default focus search. Up always goes to the tab layout.
            chip.nextFocusLeftId = -1
            chip.nextFocusUpId = R.id.tab_layout
            // The last chip keeps focus instead of moving further right
            if (position == adapter.categories.size - 1) {
                chip.nextFocusRightId = chip.id
            } else {
                chip.nextFocusRightId = -1
            }
            chip.setOnKeyListener(DpadKeyListener(adapter, position, 1))
            return
        }
        chip.isFocusable = false
        chip.isFocusableInTouchMode = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_category_chip, parent, false)
        return CategoryChipHolder(this, view)
    }
}
