package c2

import app.account.AccountFragment
import app.playback.AppPreferences

/**
 * Posted by PremiumPlanAction kind 1 when the stored access rights change: redraws the account
 * header and the premium section, unless the fragment's view is already gone.
 */
class ActionRunnable(
    private val kind: Int,
    private val fragment: AccountFragment,
    private val prefs: AppPreferences,
    private val isTvActivity: Boolean
) : Runnable {
    override fun run() {
        if (fragment.binding != null) {
            fragment.bindAccountHeader(prefs)
            fragment.bindPremiumPackages(prefs, isTvActivity)
        }
    }
}
