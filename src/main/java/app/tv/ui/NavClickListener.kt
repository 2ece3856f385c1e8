/*
 * Handles clicks for MainActivity navigation, with kind picking the action: 0 goes to the home
 * tab, 1 and 2 start the search and history screens, and any other value starts the favorites
 * screen.
 */
package app.tv.ui

import android.content.Intent
import android.view.View
import com.lordedex.app.R
import com.lordedex.app.ui.favorite.FavoriteActivity
import com.lordedex.app.ui.history.HistoryActivity
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.search.SearchActivity

class NavClickListener(val activity: MainActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(clickView: View?) {
        when (kind) {
            0 -> {
                val mainActivity = this.activity
                // Clicking home while it is already the selected bottom-nav item scrolls home to
                // the top instead. Otherwise, setting selectedItemId switches the bottom
                // navigation to home.
                if (mainActivity.binding.bottomNav.selectedItemId == R.id.nav_home) {
                    mainActivity.scrollHomeToTop()
                    return
                }
                mainActivity.binding.bottomNav.selectedItemId = R.id.nav_home
            }
            1 -> {
                val mainActivity = this.activity
                val searchIntent = Intent(mainActivity, SearchActivity::class.java)
                mainActivity.startActivity(searchIntent)
            }
            2 -> {
                val mainActivity = this.activity
                val historyIntent = Intent(mainActivity, HistoryActivity::class.java)
                mainActivity.startActivity(historyIntent)
            }
            else -> {
                val mainActivity = this.activity
                val favoriteIntent = Intent(mainActivity, FavoriteActivity::class.java)
                mainActivity.startActivity(favoriteIntent)
            }
        }
    }
}
