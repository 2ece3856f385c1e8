package app.ui.listeners

import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import app.tv.ui.CategoryChipHolder2
import app.tv.ui.DownloadAdapter
import app.tv.ui.HomeTvChipItem
import com.lordedex.app.ui.settings.SettingsActivity

// One click listener class shared by several views; kind selects how the arguments are read.
// (Kind 0 was media3-ui's track-selection row click on private player-view state, and is left out.)
class ClickHandler(val arg1: Any, val arg2: Any, val arg3: Any, val arg4: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            1 -> {
                val f = arg1 as DownloadAdapter
                val item = arg2 as HomeTvChipItem
                val categoryId = arg3 as String
                val holder = arg4 as CategoryChipHolder2
                // Clicking the already selected category, or an item that cannot be selected, does
                // nothing.
                if ((f.onItemFocus as (HomeTvChipItem) -> Any?).invoke(item) == true && (f.selectedTitle as String?) != categoryId) {
                    f.selectItem(holder.bindingAdapterPosition, categoryId)
                }
            }
            else -> {
                val switch = arg1 as SwitchCompat
                val onToggle = arg2 as (Boolean) -> Unit
                val context = arg3 as SettingsActivity
                val sourceName = arg4 as String
                // The row click flips the switch itself, and the callback receives the new checked
                // value.
                val newValue = !switch.isChecked
                switch.isChecked = newValue
                onToggle.invoke(newValue)
                Toast.makeText(context, sourceName, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
