/*
 * Robolectric tests of the search screen against the test backend. Each test signs in through the
 * app first, then opens SearchActivity from the phone home's search button or the TV nav and runs
 * queries through its search view. They check the results, the type tab and source shortcuts,
 * disabled sources and premium locking. openSearch and the search helper wait on catalogReady and
 * isSearching, so results are read only after the asynchronous load has finished.
 */
package com.lordedex.app.search

import android.os.Looper
import android.widget.TextView
import app.auth.storeAccountStatus
import app.download.AccountCoroutine
import app.download.AuthSuccess
import app.download.ServerApiRepository
import app.playback.AppPreferences
import app.work2.ApiClientHolder
import com.lordedex.app.account.signInThroughApp
import com.lordedex.app.account.waitFor
import com.lordedex.app.data.model.AuthAccountStatusData
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.search.SearchActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SearchTest {
    /**
     * A fresh AppPreferences is built on each read; the getter keeps no instance between tests.
     */
    private val prefs get() = AppPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun signIn() {
        signInThroughApp("pencari@example.com")
    }

    /** The search screen as the phone home's search button opens it, with its catalogue loaded. */
    private fun openSearch(): SearchActivity {
        // The search intent is taken from what MainActivity starts on its button click, so
        // SearchActivity gets the same extras the home sends.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.btnSearch.performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("catalogue") { search.catalogReady }
        return search
    }

    /**
     * Submitting the query with true starts the search. The wait needs both isSearching false and
     * the progress bar not visible before reading searchResults. Each result becomes
     * "source:judul", e.g. "shortdrama:CEO Dingin Jatuh Cinta", so one comparison checks both
     * source and title.
     */
    private fun SearchActivity.search(query: String): List<String> {
        binding.searchView.setQuery(query, true)
        waitFor("results of $query") { !isSearching && binding.progressBar.visibility != android.view.View.VISIBLE }
        return searchResults.map { it.source + ":" + it.judul }
    }

    @Test
    fun searchFromTvNavShowsResultsAndOpensPlayer() {
        // commit writes the display mode synchronously, so it is stored before TvMainActivity is
        // built.
        prefs.videoPrefs.edit().putString("display_mode", "tv").commit()
        val tv = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        tv.binding.navSearch.performClick()
        val intent = shadowOf(tv).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, intent.component?.className)
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        waitFor("catalogue") { search.catalogReady }

        assertEquals(listOf("shortdrama:Cinta Kontrak Sang Pewaris", "shortdrama:CEO Dingin Jatuh Cinta"), search.search("cinta"))
        val grid = search.binding.rvSearchResults
        // The grid is measured and laid out by hand at 1920x1080 so the RecyclerView creates child
        // views; otherwise getChildAt(0) would have no child to click.
        grid.measure(1920, 1080)
        grid.layout(0, 0, 1920, 1080)
        grid.getChildAt(0).performClick()
        val player = shadowOf(search).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("sd-cinta-kontrak", player.getStringExtra("extra_book_id"))
        assertEquals("shortdrama", player.getStringExtra("extra_source"))
    }

    @Test
    fun typeTabAndSourceShortcutsFilterResults() {
        val search = openSearch()
        // The movie tab searches all movie sources; a source shortcut narrows it to one source,
        // and one under maintenance is refused with a notice.
        search.binding.tabSearchContentTypeLayout.getTabAt(1)!!.select()
        // Idling the main looper lets the tab selection take effect before the query runs.
        shadowOf(Looper.getMainLooper()).idle()
        val results = search.search("a")
        assertTrue(results.toString(), results.isNotEmpty() && results.all { it.startsWith("film:") })
        val track = search.binding.layoutSearchRecentSourcesTrack
        fun shortcut(label: String) = (0 until track.childCount).map { track.getChildAt(it) as TextView }.first { it.text == label }
        shortcut("Lorde Film").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("film", search.currentSourceKey())
        shortcut("Lorde Anime").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Lorde Anime sedang maintenance.", search.binding.tvSearchSourceNotice.text.toString())
        // The refused anime shortcut leaves the earlier choice in place, so the key is still
        // "film".
        assertEquals("film", search.currentSourceKey())
    }

    @Test
    fun disabledSourcesAreExcludedFromTheSearchRequest() {
        val search = openSearch()
        search.binding.tabSearchContentTypeLayout.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(search.search("aksi").isNotEmpty())
        // The same query that just returned results now returns none, because film is excluded and
        // the other movie source is under maintenance.
        prefs.saveDisabledModels(setOf("film"))
        // film is left out of the "all" search (excluded_models), the anime source is under maintenance.
        assertEquals(emptyList<String>(), search.search("aksi"))
    }

    @Test
    fun premiumSourcesStayLockedUntilAnEntitlementIsPaid() {
        val search = openSearch()
        val byId = search.models.associateBy { it.id }
        assertTrue(search.isLocked(byId.getValue("shortdrama")))
        assertFalse(search.isLocked(byId.getValue("film")))

        // Creating the order alone leaves shortdrama locked, as the next assertion shows; the
        // order must also be paid and the new status stored.
        val order = runBlocking { ApiClientHolder().createPayment("premium_30_days", null, "qris") } as app.download.ApiSuccess
        assertTrue(search.isLocked(byId.getValue("shortdrama")))
        TestBackend.server.markOrderPaid(order.data.orderId!!)
        // isLocked reads the stored account status, so the refreshed status must be fetched and
        // written into the activity's preferenceManager before it unlocks.
        val status = runBlocking { AccountCoroutine(ServerApiRepository()).getAccountStatus() } as AuthSuccess<*>
        storeAccountStatus(search.preferenceManager, status.data as AuthAccountStatusData)
        assertFalse(search.isLocked(byId.getValue("shortdrama")))
    }
}
