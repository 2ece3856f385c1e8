/*
 * Serves two unrelated callbacks from one class, and each casts the host to the activity it
 * expects. The insets path carries keyboard visibility between calls in the activity's
 * chipsInitialized flag. When the keyboard goes from shown to hidden while focus is inside the
 * promo card, it posts a follow-up runnable, and the insets are always returned unchanged. The
 * permission path refreshes the notification setting and then shows one of three toasts.
 */
package app.search.listeners

import android.view.View
import android.widget.Toast
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.lordedex.app.R
import com.lordedex.app.ui.search.SearchActivity
import com.lordedex.app.ui.settings.SettingsActivity
import base.AppCompatActivityBase
import util.PermissionResultCallback

/**
 * Shared callback: the insets path runs on a SearchActivity host, the
 * permission-result path on a SettingsActivity host.
 */
class WindowInsetsAndPermissionCallback(
    private val host: AppCompatActivityBase
) : OnApplyWindowInsetsListener, PermissionResultCallback {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val activity = host as SearchActivity
        val keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        // True only when the keyboard was visible before and has just been hidden
        val keyboardOpening = activity.chipsInitialized && !keyboardVisible
        // Saving the current state is what lets the next call detect the shown-to-hidden change.
        activity.chipsInitialized = keyboardVisible
        if (keyboardOpening && activity.hasFocusWithin(activity.binding.promoCard)) {
            activity.binding.rootLayout.post(SearchRunnable(activity, 11))
        }
        return insets
    }

    override fun onPermissionResult(granted: Any?) {
        val activity = host as SettingsActivity
        val isGranted = granted as Boolean
        activity.refreshNotificationSetting()
        // A grant wins. Otherwise the message depends on whether the permission can still be
        // requested, and falls back to sending the user to settings.
        val msgRes = when {
            isGranted -> R.string.settings_notification_toast_enabled
            activity.canAskNotificationPermission() -> R.string.settings_notification_toast_denied
            else -> R.string.settings_notification_toast_open_settings
        }
        Toast.makeText(activity, activity.getString(msgRes), Toast.LENGTH_SHORT).show()
    }
}
