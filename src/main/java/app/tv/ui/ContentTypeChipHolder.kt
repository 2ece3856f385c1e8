/*
 * Holds the three views of a content-type chip and applies its look, using one emphasis colour for
 * both the label text and the icon tint: high when selected or focused, medium otherwise.
 */
package app.tv.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.scroll.BaseViewHolder
import com.lordedex.app.R

class ContentTypeChipHolder(val owner: ContentTypeChipAdapter, view: View) : BaseViewHolder(view) {

    val chip: View = view.findViewById(R.id.layout_home_tv_content_type_chip)
    val icon: ImageView = view.findViewById(R.id.iv_home_tv_content_type_icon)
    val label: TextView = view.findViewById(R.id.tv_home_tv_content_type_label)

    fun bind(item: HomeTvContentTypeItem, isSelected: Boolean, isFocused: Boolean) {
        chip.isSelected = isSelected
        val color = ContextCompat.getColor(
            label.context,
            if (isSelected || isFocused) R.color.text_high_emphasis else R.color.text_medium_emphasis
        )
        label.setTextColor(color)
        // Returning here also skips the content description, so a chip whose icon has no drawable
        // gets none from this call.
        val drawable = icon.drawable ?: return
        // mutate() keeps the tint from reaching other users of the same drawable resource.
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        icon.setImageDrawable(wrapped)
        chip.contentDescription = item.label
    }
}
