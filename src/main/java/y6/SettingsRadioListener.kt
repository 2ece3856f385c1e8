/*
 * Saves radio-group choices on the settings screen, with the mode fixed at construction choosing
 * which group is handled. Mode 0 stores display_mode and shows or hides the TV options, while any
 * other mode stores tv_source_row_mode. Each choice is written with apply and confirmed with a
 * toast.
 */
package y6

import com.lordedex.app.ui.settings.SettingsActivity

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.lordedex.app.binding.SettingsContentBinding
import java.util.Locale

class SettingsRadioListener(
    private val activity: SettingsActivity,
    private val mode: Int
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (mode) {
            0 -> {
                val binding = activity.binding
                // A checked id is compared with the tv and mobile buttons, and any other id maps
                // to auto.
                val displayMode = when (checkedId) {
                    ((binding.p as SettingsContentBinding).radioTv as RadioButton).id -> "tv"
                    ((binding.p as SettingsContentBinding).radioMobile as RadioButton).id -> "mobile"
                    else -> "auto"
                }
                activity.preferenceManager.videoPrefs.edit().putString("display_mode", displayMode).apply()
                
                // Visibility follows the value that getDisplayMode reads back after the write, not
                // the local displayMode.
                if (activity.preferenceManager.getDisplayMode() == "tv") {
                    ((binding.p as SettingsContentBinding).tvOptionsLayout as LinearLayout).visibility = View.VISIBLE
                } else {
                    ((binding.p as SettingsContentBinding).tvOptionsLayout as LinearLayout).visibility = View.GONE
                }

                Toast.makeText(activity, "Mode disimpan: $displayMode", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val binding = activity.binding
                val rowMode = if (checkedId == ((binding.p as SettingsContentBinding).radioModern as RadioButton).id) "modern" else "classic"
                // The trim, lowercase and modern check only lets modern or classic through, so the
                // stored value is always one of those two.
                activity.preferenceManager.videoPrefs.edit()
                    .putString("tv_source_row_mode", rowMode.trim().lowercase(Locale.ROOT).takeIf { it == "modern" } ?: "classic")
                    .apply()
                Toast.makeText(activity, "Mode source row TV disimpan", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
