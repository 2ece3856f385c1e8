/*
 * Maps a TV navigation code to a screen in TvMainActivity: home, account, search, downloads,
 * history or favorites. Each is shown as a tagged fragment, except search, which starts its own
 * activity.
 */
package app.account

import android.content.Intent
import android.view.View
import app.history.HistoryFragment
import app.tv.ui.DownloadFragment
import app.tv.ui.HomeFragment
import app.ui.favorite.FavoriteFragment
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.search.SearchActivity

/**
 * Codes 0 to 5 are handled explicitly, and any other value, such as 6 or -1, opens favorites.
 */
class TvNavClickListener(private val activity: TvMainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.returnToHome()
            1 -> activity.showFragment(AccountFragment(), "ACCOUNT_FRAGMENT")
            2 -> activity.startActivity(Intent(activity, SearchActivity::class.java))
            3 -> {
                // The cast yields null when no fragment has this tag or it is another type, and in
                // that case a fresh HomeFragment is shown.
                val fragment = activity.supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as? HomeFragment
                if (fragment != null && fragment.isShowingHome()) {
                    // When home is already showing, the nav view's remembered focus is cleared and
                    // the existing fragment handles the reselect, so no second home fragment is
                    // added.
                    activity.clearFocusMemory(activity.binding.navView.id)
                    fragment.onReselectTab()
                } else {
                    activity.showFragment(HomeFragment(), "HOME_FRAGMENT")
                }
            }
            4 -> activity.showFragment(DownloadFragment(), "DOWNLOAD_FRAGMENT")
            5 -> activity.showFragment(HistoryFragment(), "HISTORY_FRAGMENT")
            else -> activity.showFragment(FavoriteFragment(), "FAVORITE_FRAGMENT")
        }
    }
}
