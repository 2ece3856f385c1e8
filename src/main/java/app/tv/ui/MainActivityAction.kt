/*
 * Runs one of four UI steps on MainActivity, chosen by action: fading out the meta row, enabling
 * the home navigation item, hiding the meta row, or, for any other code, showing the notification
 * permission dialog. Code 0 chains code 2 as the fade's end action, so the row is only set to GONE
 * once the 160 ms fade has finished.
 */
package app.tv.ui

import android.view.View
import app.auth.AppHelpers
import com.lordedex.app.R
import com.lordedex.app.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView

class MainActivityAction(val activity: MainActivity, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // The fade is skipped while the binding is not yet initialised
                val binding = try {
                    activity.binding
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                if (binding != null) {
                    (binding.layoutMetaRow as MaterialCardView).animate().alpha(0f).setDuration(160)
                        .withEndAction(MainActivityAction(activity, 2))
                        .start()
                }
            }
            1 -> {
                // Unlike code 0, this reads binding without a guard, so it must run after the
                // binding is initialised or it throws.
                val binding = activity.binding
                val view = (binding.tvProgress as BottomNavigationView).findViewById<View>(R.id.nav_home)
                if (view != null) {
                    view.isClickable = true
                    view.setOnClickListener(NavClickListener(activity, 0))
                }
            }
            2 -> {
                (activity.binding.layoutMetaRow as MaterialCardView).visibility = View.GONE
            }
            else -> {
                AppHelpers.showNotificationPermissionDialog(
                    activity,
                    activity.preferenceManager,
                    activity.searchBinding
                )
            }
        }
    }
}
