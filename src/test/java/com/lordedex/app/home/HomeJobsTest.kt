/*
 * Runs the home screens end to end under Robolectric, from the launch sequence on. startMain signs
 * a user in at TestBackend, saves the display mode, runs LaunchActivity's sequence and builds the
 * activity it starts. It keeps the controller in mainScreen so tests can stop and restart the
 * screen. Tests then act on HomeFragment's views and view model and wait with waitFor, because
 * catalogue answers come back on other threads. The companion's helpers read list texts and tabs,
 * click a view by its shown text and send D-pad keys. Injected outages are cleared in finally.
 */
package com.lordedex.app.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserAuthTokenManager
import app.history.HistoryFragment
import app.playback.AppPreferences
import app.tv.ui.HomeFragment
import com.lordedex.app.R
import com.lordedex.app.data.model.AuthTokenInfoData
import com.lordedex.app.data.model.Video
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.search.SearchActivity
import com.lordedex.app.ui.settings.SourceSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The home jobs from the program's start: a signed-in user passes the launch sequence (behind the
 * installed-signature check), which starts the main screen of the stored display mode with its
 * startup snapshot; everything shown comes from the backend stand-in's catalogue.
 */
@RunWith(AppTestRunner::class)
class HomeJobsTest {

    /**
     * Uses a TV-sized landscape configuration. It checks the paged grid, banner rotation, sidebar
     * navigation by D-pad, the switch to Film & Series, the source drawer, and a maintenance
     * source that leaves the filter on Lorde Film. A category is then chosen whose 4 results are
     * all action films from source film.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun tvHomeBrowsesTheCatalogue() {
        val activity = startMain("tv") as TvMainActivity
        val home = home(activity)
        // 8 videos a page: Populer's other 2 came as the next page once the grid's end showed.
        waitFor { cards(home).size == 10 }
        val header = home.requireView()
        val banner = header.findViewById<RecyclerView>(R.id.rv_home_tv_banner)!!
        assertEquals(5, banner.adapter!!.itemCount)
        // 4100 ms is just over one 4 s step, so with focus on a grid card the banner moves from
        // item 0 to exactly item 1.
        assertEquals(0, (banner.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // The banner that has focus at the start stays put; with focus on the grid it advances every 4 s.
        home.binding!!.videoRecycler.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals(1, (banner.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // Left from the first card opens the sidebar; its tabs switch the content.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        // The sidebar expands with focus on its home item. DPAD_CENTER on the history item then
        // leaves HistoryFragment as the only visible fragment.
        assertTrue(activity.sidebarExpanded && activity.binding.navHome.isFocused)
        activity.binding.navHistory.requestFocus()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.supportFragmentManager.fragments.single { it.isVisible } is HistoryFragment)
        activity.binding.navHome.performClick()
        idle()
        assertTrue(home.isVisible)
        activity.binding.navSearch.performClick()
        // The search item starts a separate SearchActivity instead of switching a fragment.
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        click(header.findViewById(R.id.rv_home_tv_content_types)!!, "Film & Series")
        // The content-type switch resets the category to terbaru. Requiring cards as well keeps
        // the category list from being read before the new content has loaded.
        waitFor { home.viewModel.currentCategoryId == "terbaru" && cards(home).isNotEmpty() }
        val categories = header.findViewById<RecyclerView>(R.id.rv_home_tv_categories)!!
        assertEquals(listOf("Terbaru", "Aksi", "Komedi", "Horor", "Serial"), texts(categories))

        header.findViewById<View>(R.id.card_home_tv_source_rail)!!.performClick()
        idle()
        val drawer = home.binding!!.drawerList
        assertTrue(home.binding!!.sourceDrawer.isShown)
        // The drawer lists only the two sources of this content type. The anime source reports
        // maintenance, so choosing it shows the notice and keeps the previous filter.
        assertEquals(listOf("Lorde Film", "Lorde Anime"), texts(drawer))
        click(drawer, "Lorde Anime")
        val notice = header.findViewById<TextView>(R.id.tv_home_tv_source_notice)!!
        assertTrue(notice.isShown)
        assertEquals("Lorde Anime sedang maintenance. Coba lagi nanti.", notice.text.toString())
        assertEquals("Lorde Film", home.selectedSourceFilter)

        click(categories, "Aksi")
        // Requires both the new category id and the 4 results, so the check cannot pass on the old
        // list.
        waitFor { home.viewModel.currentCategoryId == "aksi" && cards(home).size == 4 }
        assertTrue(cards(home).all { it.kategori == "Aksi" && it.source == "film" })
    }

    /**
     * The notice for a chosen maintenance source must stay its full time even when the sources are
     * fetched again at that moment. Holding the server's lock delays the refetch started by
     * restart until the drawer choice has been made. After 4 s of looper time the notice is gone.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun tvMaintenanceNoticeOfAChosenSourceStaysItsTime() {
        val activity = startMain("tv")
        val home = home(activity)
        val header = home.requireView()
        click(header.findViewById(R.id.rv_home_tv_content_types)!!, "Film & Series")
        waitFor { home.viewModel.currentCategoryId == "terbaru" && cards(home).isNotEmpty() }
        header.findViewById<View>(R.id.card_home_tv_source_rail)!!.performClick()
        idle()
        // Kept by reference, so the identity check below can tell when a new list has arrived,
        // even one equal to the old.
        val sources = home.viewModel.allModelsView.value
        // Back from another screen the sources are fetched again; the stand-in answers once the choice is made.
        synchronized(TestBackend.server) {
            mainScreen.pause().stop().restart().resume()
            click(home.binding!!.drawerList, "Lorde Anime")
        }
        waitFor { home.viewModel.allModelsView.value !== sources }
        val notice = header.findViewById<TextView>(R.id.tv_home_tv_source_notice)!!
        assertTrue(notice.isShown)
        assertEquals("Lorde Anime sedang maintenance. Coba lagi nanti.", notice.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(notice.isShown)
    }

    /**
     * The shortdrama outage is cleared in finally, before the retry, so the retry loads Romansa's
     * 4 cards. While the error layout shows, the grid is hidden, and the maintenance notice stays
     * hidden after the retry.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun tvFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        val activity = startMain("tv")
        val home = home(activity)
        val b = home.binding!!
        waitFor { cards(home).isNotEmpty() }
        TestBackend.server.catalog.outages += "shortdrama"
        try {
            click(home.requireView().findViewById(R.id.rv_home_tv_categories)!!, "Romansa")
            waitFor { b.errorLayout.isShown }
        } finally {
            TestBackend.server.catalog.outages.clear()
        }
        assertEquals("Lorde Drama sedang bermasalah. Coba lagi nanti.", b.errorText.text.toString())
        assertTrue(b.retryButton.isShown && !b.videoRecycler.isShown)
        b.retryButton.performClick()
        waitFor { !b.errorLayout.isShown && cards(home).size == 4 }
        assertFalse(home.requireView().findViewById<TextView>(R.id.tv_home_tv_source_notice)!!.isShown)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun tvWithEverySourceDisabledShowsTheMessageInPlaceOfTheGrid() {
        val activity = startMain("tv")
        val home = home(activity)
        waitFor { cards(home).size == 10 }
        // Source settings (the screen the account settings open): every source switched off, then back.
        mainScreen.pause().stop()
        val settings = Robolectric.buildActivity(SourceSettingsActivity::class.java).setup().get()
        waitFor { (settings.adapter?.itemCount ?: 0) == 4 }
        // Measured and laid out so that all 4 rows exist; clicking each one switches every source
        // off.
        settings.binding.rvSources.run {
            measure(1080, 1920)
            layout(0, 0, 1080, 1920)
            (0 until childCount).forEach { getChildAt(it).performClick() }
        }
        settings.binding.btnBack.performClick()
        mainScreen.restart().resume()
        val b = home.binding!!
        waitFor { b.errorLayout.isShown }
        assertEquals("Semua provider dinonaktifkan di pengaturan.", b.errorText.text.toString())
        assertFalse(b.videoRecycler.isShown)
    }

    /**
     * Phone layout. The banner reaches item 1 after 5.1 s of looper time. Tab 1 of the content
     * types lists the film sources, and tab 1 of the sources is the anime one, whose maintenance
     * text fills the hint banner. Choosing Lorde Drama in the drawer returns to tab 0 and populer.
     * An outage and retry follow, then each bottom tab and top button.
     */
    @Test
    fun phoneHomeBrowsesTheCatalogueAndNavigates() {
        val activity = startMain("mobile") as MainActivity
        val home = home(activity)
        val b = home.binding!!
        waitFor { home.videoAdapter?.itemCount == 10 }
        assertEquals(listOf("Drama Pendek", "Film & Series"), tabs(b.contentTypeTabs))
        assertEquals(listOf("Lorde Drama"), tabs(b.tabs))
        assertEquals(listOf("Populer", "Romansa", "CEO", "Balas Dendam"), texts(b.categoryChips))
        assertTrue(b.bannerList.adapter!!.itemCount > 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        assertEquals(1, (b.bannerList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        b.contentTypeTabs.getTabAt(1)!!.select()
        waitFor { home.viewModel.currentCategoryId == "terbaru" && home.viewModel.isLoading.value != true }
        assertEquals(listOf("Lorde Film", "Lorde Anime"), tabs(b.tabs))
        click(b.categoryChips, "Komedi")
        waitFor { home.viewModel.currentCategoryId == "komedi" && home.videoAdapter?.itemCount == 4 }
        b.tabs.getTabAt(1)!!.select()
        idle()
        assertEquals("Lorde Anime sedang maintenance. Coba lagi nanti.", b.hintBanner.text.toString())

        b.drawerButton.performClick()
        idle()
        // Drawer rows can show two texts joined as "a/b"; only the part before the slash is
        // compared.
        assertEquals(listOf("Lorde Drama", "Lorde Film", "Lorde TV", "Lorde Anime"), texts(b.drawerList).map { it.substringBefore('/') })
        click(b.drawerList, "Lorde Drama")
        waitFor { home.viewModel.currentCategoryId == "populer" && home.videoAdapter?.itemCount == 10 }
        assertEquals(0, b.contentTypeTabs.selectedTabPosition)

        TestBackend.server.catalog.outages += "shortdrama"
        try {
            click(b.categoryChips, "Romansa")
            waitFor { b.errorLayout.isShown }
        } finally {
            TestBackend.server.catalog.outages.clear()
        }
        assertEquals("Lorde Drama sedang bermasalah. Coba lagi nanti.", b.errorText.text.toString())
        b.retryButton.performClick()
        waitFor { !b.errorLayout.isShown && home.videoAdapter?.itemCount == 4 }

        val nav = activity.binding.bottomNav
        // single() throws unless exactly one fragment is visible after each tab change.
        for ((id, screen) in listOf(R.id.nav_download to "DownloadFragment", R.id.nav_account to "AccountFragment", R.id.nav_home to "HomeFragment")) {
            nav.selectedItemId = id
            idle()
            assertEquals(screen, activity.supportFragmentManager.fragments.single { it.isVisible }.javaClass.simpleName)
        }
        for ((button, screen) in listOf(activity.binding.btnSearch to "SearchActivity", activity.binding.btnHistory to "HistoryActivity",
            activity.binding.btnFavorite to "FavoriteActivity")) {
            button.performClick()
            idle()
            // nextStartedActivity removes the start it returns, so each loop pass sees its own
            // button's intent.
            assertEquals(screen, shadowOf(activity).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
        }
    }

    /**
     * The started intent must carry the chosen video's id, the shortdrama source and its title.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun choosingAVideoOpensThePlayer() {
        val activity = startMain("tv")
        val home = home(activity)
        waitFor { cards(home).isNotEmpty() }
        val card = home.binding!!.videoRecycler.findViewHolderForAdapterPosition(3)!!.itemView
        val video = cards(home)[2]
        card.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(video.id, intent.getStringExtra(PlayerActivity.EXTRA_BOOK_ID))
        assertEquals("shortdrama", intent.getStringExtra(PlayerActivity.EXTRA_SOURCE))
        assertEquals(video.judul, intent.getStringExtra(PlayerActivity.EXTRA_VIDEO_TITLE))
    }

    /**
     * Position 1 + span is the first card of the second row; with span 8 that is position 9. Left
     * moves focus to the sidebar's home item, and right returns it to that same card with the
     * sidebar collapsed. After a visit to history and back, right restores the card again.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun tvRestoresTheFocusOfATabWhenComingBack() {
        val activity = startMain("tv") as TvMainActivity
        val home = home(activity)
        waitFor { cards(home).size == 10 }
        val grid = home.binding!!.videoRecycler
        val span = (grid.layoutManager as GridLayoutManager).spanCount
        // The first card of the second row: nothing lies left of it but the sidebar.
        grid.scrollToPosition(1 + span)
        idle()
        grid.findViewHolderForAdapterPosition(1 + span)!!.itemView.requestFocus()
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(activity.binding.navHome.isFocused)
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // currentFocus is usable only because startMain mirrors focus into the shadow.
        // findContainingItemView maps the focused view to its grid row.
        assertEquals(1 + span, grid.getChildAdapterPosition(grid.findContainingItemView(activity.currentFocus!!)!!))
        assertTrue(!activity.sidebarExpanded)

        // Away to another tab and back: the home tab still remembers its card.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        activity.binding.navHistory.performClick()
        idle()
        activity.binding.navHome.performClick()
        idle()
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1 + span, grid.getChildAdapterPosition(grid.findContainingItemView(activity.currentFocus!!)!!))
    }

    companion object {
        /** The main screen startMain started, for leaving it and coming back. */
        lateinit var mainScreen: ActivityController<out Activity>

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until cond holds (network answers arrive on other threads); 10 s at most. */
        fun waitFor(cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "condition not met in time" }
                Thread.sleep(20)
                idle()
            }
        }

        /** A signed-in user of the stand-in, stored through the app's own token manager. */
        fun signIn(mode: String) {
            val app = RuntimeEnvironment.getApplication()
            val prefs = AppPreferences(app)
            val token = TestBackend.server.signIn("home-$mode@example.com")
            UserAuthTokenManager.saveToken(AuthTokenInfoData(accessToken = token, refreshToken = ""), prefs.getAppInstanceId(),
                null, null, "home-$mode@example.com")
            prefs.videoPrefs.edit().putString("display_mode", mode).putBoolean("initial_setup_completed", true).commit()
        }

        /**
         * Signs in, runs the launch sequence behind the signature check and starts the screen it
         * hands over to, with its intent. The window's focus is mirrored into the shadow activity,
         * whose getCurrentFocus Robolectric does not track.
         */
        fun startMain(mode: String): Activity {
            signIn(mode)
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            launch.startLaunchSequence()
            var next: Intent? = null
            // Each poll also advances the looper 50 ms, so the launch sequence's delayed steps can
            // run; the loop ends once a start is recorded.
            waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                next = shadowOf(launch).nextStartedActivity
                next != null
            }
            // The class named in the intent is built with that same intent, so the main screen
            // receives what the launch sequence put in it.
            val controller = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup()
            mainScreen = controller
            val activity = controller.get()
            // Seeds the focus once, then updates it on every global focus change.
            shadowOf(activity).setCurrentFocus(activity.window.decorView.findFocus())
            activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(activity).setCurrentFocus(now) }
            return activity
        }

        fun home(activity: Activity): HomeFragment =
            (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as HomeFragment

        /**
         * Gives the view model's videos only when the shown adapter (the TV one if present, else
         * the phone one) holds the same count, and an empty list otherwise. Waits on cards
         * therefore cannot pass while the adapter still shows an older list.
         */
        fun cards(home: HomeFragment): List<Video> = home.viewModel.videoList.value.orEmpty().filterIsInstance<Video>()
            .takeIf { (home.tvVideoAdapter ?: home.videoAdapter)?.itemCount == it.size }.orEmpty()

        /**
         * Sends down, then up, as a real press does; the idle runs the focus and click work the
         * press posts.
         */
        fun key(activity: Activity, code: Int) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            idle()
        }

        /**
         * Depth-first in child order. Empty texts are kept here; texts drops them.
         */
        private fun allTexts(v: View): List<String> =
            if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) } else emptyList()

        /** The text of each shown row of a list ("a/b" for a row with two texts). */
        fun texts(list: RecyclerView): List<String> =
            (0 until list.childCount).map { allTexts(list.getChildAt(it)).filter { t -> t.isNotEmpty() }.joinToString("/") }

        /**
         * Tab labels in order; a tab with no text yields the string "null".
         */
        fun tabs(tabs: com.google.android.material.tabs.TabLayout) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }

        /** Clicks the clickable view that holds the text, as a tap or D-pad centre would. */
        fun click(root: View, text: String) {
            // Finds the first TextView, depth-first, whose whole text equals the given text. Then
            // climbs to the nearest ancestor with a click listener, so a label inside a card
            // clicks the card.
            fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
            var view = find(root) ?: error("no view shows $text")
            while (!view.hasOnClickListeners()) view = view.parent as View
            view.performClick()
            idle()
        }
    }
}
