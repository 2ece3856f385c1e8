/*
 * Shows content-type items as chips with an icon and a label, and marks the item whose value
 * equals selectedId. Binding hands the selected state and the chip's current focus to the holder
 * for colouring. It then attaches focus, click and key listeners tied to the item and its
 * position. items and selectedId are plain fields, so the adapter has to be notified after either
 * changes.
 */
package app.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.auth.ClickActionListener
import app.scroll.BaseAdapter
import app.scroll.BaseViewHolder
import com.lordedex.app.R

class ContentTypeChipAdapter(
    val onFocus: FilterPredicate,
    val onClick: CollapseAction,
    val onKey: AnchorPredicate,
    val onKeyAlt: AnchorPredicate
) : BaseAdapter() {

    var items: List<HomeTvContentTypeItem> = emptyList()

    var selectedId: String? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewHolder = holder as ContentTypeChipHolder
        val item = items[position]
        val owner = viewHolder.owner
        // A null selectedId selects no chip unless an item's value is also null.
        val isSelected = item.value == owner.selectedId

        viewHolder.chip.isSelected = isSelected
        viewHolder.icon.setImageResource(item.iconResId)
        viewHolder.label.text = item.label
        viewHolder.bind(item, isSelected, viewHolder.chip.hasFocus())

        viewHolder.chip.setOnFocusChangeListener(ViewFocusListener(viewHolder, item, owner, 0))
        viewHolder.chip.setOnClickListener(ClickActionListener(owner, 7, item))
        viewHolder.chip.setOnKeyListener(DpadKeyListener(owner, position, 3))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_tv_content_type_chip, parent, false)
        return ContentTypeChipHolder(this, view)
    }
}
