/*
 * Flips one source's enabled flag on click and rebinds that row's toggle views with the new value.
 * activityResultLauncher picks the context. Nonzero means parent is an OnboardingActivity and
 * disabledCount is a SourceToggleHolder. Zero means parent is a flag map and disabledCount is a
 * HomeFragment. The nullable views are force-unwrapped, except settingsResource, so they must be
 * set before any click.
 */
package app.tv.ui

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.ui.main.OnboardingActivity
import java.util.LinkedHashMap

class ClickHandler(
    val parent: Any?, val source: StreamingModel, val disabledCount: Any?,
    val route: View?, val accessDenied: TextView?, val settingsResource: TextView?,
    val trackNameView: TextView?, val searchToggle: SwitchCompat?, val activityResultLauncher: Int
) : View.OnClickListener {
    @Override
    override fun onClick(view: View) {
        if (activityResultLauncher != 0) {
            val onboardingActivity = parent as OnboardingActivity
            val sourceToggleHolder = disabledCount as SourceToggleHolder
            val map = onboardingActivity.modelEnabled
            // A missing entry counts as disabled, so the first click on an unseen id enables it.
            val z: Boolean = !(map[source.id] ?: false)
            // Only a switch to disabled is checked. With {a=true, b=false}, turning a off counts
            // one enabled entry, so a toast is shown and the map stays unchanged.
            if (!z) {
                // At least one source has to stay enabled
                val i: Int = map.values.count { it }
                if (i <= 1) {
                    Toast.makeText(
                        sourceToggleHolder.itemView.context,
                        R.string.initial_setup_minimum_source,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            // The flag is stored before rebinding, so the views and the map agree on z.
            map[source.id] = z
            sourceToggleHolder.bindToggle(
                route!!,
                accessDenied!!,
                settingsResource,
                trackNameView!!,
                searchToggle!!,
                z
            )
        } else {
            val Key = parent as LinkedHashMap<Any?, Boolean?>
            val homeFragment: HomeFragment = disabledCount as HomeFragment
            // This branch has no minimum check, so any source can be turned off here.
            val z: Boolean = !(Key[source.id] ?: false)
            Key[source.id] = java.lang.Boolean.valueOf(z)
            homeFragment.bindSourceToggle(
                route!!,
                accessDenied!!,
                settingsResource,
                trackNameView!!,
                searchToggle!!,
                z
            )
        }
    }
}
