/*
 * Checks the rules of the history and favorites stores and their phone screens, plus the TV grid
 * setting, with each test starting signed in and with its favorites cleared. Stores are filled
 * directly or through the player's favorite button. HistoryActivity, FavoriteActivity or
 * TvMainActivity is then built and read through the card helper, which lays the list out so view
 * holders exist. Edit mode, select-all and the confirmation dialog are driven by clicks, each
 * followed by idling the main looper.
 */
package com.lordedex.app.library

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserAuthTokenManager
import app.download.FavoritesStore
import app.download.HistoryStore
import app.history.HistoryFragment
import app.playback.AppPreferences
import app.ui.coroutines.CoroutineUtils
import app.ui.favorite.FavoriteFragment
import com.lordedex.app.R
import com.lordedex.app.data.model.AuthTokenInfoData
import com.lordedex.app.data.model.Video
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.favorite.FavoriteActivity
import com.lordedex.app.ui.history.HistoryActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the history and favorites screens rest on: one entry per title, the limit, toggling, selection. */
@RunWith(AppTestRunner::class)
class LibraryRulesTest {
    /**
     * Each read returns the current application, and each prefs read builds a fresh AppPreferences
     * for its video preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences(app).videoPrefs

    @Before
    fun signInWithEmptyLibraryOnPhone() {
        val token = TestBackend.server.signIn("library@example.com")
        // The mobile device type and display mode match the phone screens that most tests build.
        UserAuthTokenManager.saveToken(AuthTokenInfoData(token, 600, "none", 600, "Bearer"), "library-device", "android_mobile", null, "library@example.com")
        HistoryStore(app).let { it.replaceHistory(ArrayList(it.getHistory())) }
        FavoritesStore(app).let { it.removeFavorites(ArrayList(it.getFavorites())) }
        prefs.edit().putString("display_mode", "mobile").commit()
    }

    @Test
    fun historyKeepsOneEntryPerTitleNewestFirstAndAtMostFifty() {
        val store = HistoryStore(app)
        // 51 adds of film entries: the 51st pushes v1 out under the 50-entry limit.
        for (i in 1..51) store.addToHistory(video("v$i"))
        // Re-adding v20 with episode 3 at 125000 ms moves it to the front and keeps one film entry
        // for it, so the count stays at 50.
        store.addToHistory(video("v20").copy(lastEpisode = 3, lastPosition = 125_000))
        // The same id with kategori anime is a separate entry: the count reaches 51 again and v2,
        // now the oldest, is dropped.
        store.addToHistory(video("v20", kategori = "anime"))
        val ids = store.getHistory().map { it.id + "/" + it.kategori }
        assertEquals(50, ids.size)
        // Newest first: v20/anime, then the updated v20/film, then v51.
        assertEquals(listOf("v20/anime", "v20/film", "v51/film"), ids.take(3))
        assertFalse("v1/film" in ids || "v2/film" in ids)

        val screen = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_history)
        // 125000 ms is 125 seconds, shown as 02:05 after the episode number.
        assertEquals("Ep 3 / 02:05", card(list, 1).findViewById<TextView>(R.id.tv_progress).text)
        // The anime entry was added without progress, so its progress line is hidden.
        assertEquals(View.GONE, card(list, 0).findViewById<View>(R.id.tv_progress).visibility)
    }

    @Test
    fun historyDeletesOnlyAConfirmedSelection() {
        listOf("a", "b", "c").forEach { HistoryStore(app).addToHistory(video(it)) }
        val screen = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val delete = screen.findViewById<TextView>(R.id.tvDeleteSelected)
        screen.findViewById<View>(R.id.tvEditMode).performClick(); idle()
        // With nothing selected, the delete control is disabled.
        assertFalse(delete.isEnabled)
        screen.findViewById<View>(R.id.tvSelectAll).performClick(); idle()
        // The delete label counts the selection, and select-all marks all 3.
        assertEquals("Hapus (3)", delete.text)
        delete.performClick(); idle()
        // Cancelling the dialog leaves every entry in place.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick(); idle()
        assertEquals(3, HistoryStore(app).getHistory().size)

        // Leaving edit mode drops the selection; the next delete takes only the card chosen then.
        screen.findViewById<View>(R.id.tvEditMode).performClick(); idle()
        screen.findViewById<View>(R.id.tvEditMode).performClick(); idle()
        assertEquals("Hapus (0)", delete.text)
        val list = screen.findViewById<RecyclerView>(R.id.rv_history)
        // Position 1 is b, since the list runs newest first as c, b, a.
        card(list, 1).performClick(); idle()
        delete.performClick(); idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick(); idle()
        assertEquals(listOf("c", "a"), HistoryStore(app).getHistory().map { it.id })
        // The adapter drops the deleted card as well as the store.
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun favoriteButtonTogglesAndSelectAllRemovesEveryFavorite() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java, CoroutineUtils.buildPlayerIntent(app, video("fm-jalan-pulang"))).setup().get()
        val button = player.findViewById<View>(R.id.btn_favorite)
        button.performClick(); idle()
        // Favorites are looked up by id and source, and the first tap adds the title.
        assertTrue(FavoritesStore(app).isFavorite("fm-jalan-pulang", "film"))
        button.performClick(); idle()
        assertTrue(FavoritesStore(app).getFavorites().isEmpty())
        // A third tap adds it back, so the list below shows it alongside b.
        button.performClick(); idle()
        // b is added last and shown first; its 12 Episodes play count is shortened to 12 Ep on the
        // card.
        FavoritesStore(app).addFavorite(video("b").copy(playCount = "12 Episodes"))

        val screen = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_favorites)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("12 Ep", card(list, 0).findViewById<TextView>(R.id.tv_episode_meta).text)
        screen.findViewById<View>(R.id.tvEditMode).performClick(); idle()
        // Select-all covers both favorites, so confirming removes every one.
        screen.findViewById<View>(R.id.tvSelectAll).performClick(); idle()
        screen.findViewById<View>(R.id.tvDeleteSelected).performClick(); idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick(); idle()
        assertTrue(FavoritesStore(app).getFavorites().isEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmptyState).visibility)
    }

    @Test
    fun tvGridSpanSettingReachesBothOpenLists() {
        HistoryStore(app).addToHistory(video("a"))
        FavoritesStore(app).addFavorite(video("a"))
        // Span 5 is set before the TV screen opens, so the later change to 4 is a real change.
        prefs.edit().putString("display_mode", "tv").putInt("tv_grid_span", 5).commit()
        val tv = Robolectric.buildActivity(TvMainActivity::class.java, Intent(app, TvMainActivity::class.java).putExtra("skip_initial_model_refresh", true)).setup().get()
        tv.binding.navHistory.performClick(); idle()
        tv.binding.navFavorite.performClick(); idle()
        val history = (tv.supportFragmentManager.findFragmentByTag("HISTORY_FRAGMENT") as HistoryFragment).requireView()
        val favorites = (tv.supportFragmentManager.findFragmentByTag("FAVORITE_FRAGMENT") as FavoriteFragment).requireView()
        // Both fragments are still found by tag after switching tabs, and both existing grids take
        // the new span without being rebuilt.
        prefs.edit().putInt("tv_grid_span", 4).commit(); idle()
        assertEquals(4, (history.findViewById<RecyclerView>(R.id.rv_history).layoutManager as GridLayoutManager).spanCount)
        assertEquals(4, (favorites.findViewById<RecyclerView>(R.id.rv_favorites).layoutManager as GridLayoutManager).spanCount)
    }

    /**
     * kategori doubles as source, so film and anime copies of one id are kept as different
     * entries.
     */
    private fun video(id: String, kategori: String = "film") = Video(id, "Judul $id", "", "", "", 0L, kategori, source = kategori)

    private fun card(list: RecyclerView, position: Int): View {
        // Portrait phone size, 1080 by 1920; layout must run before view holders can be looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Runs all work already posted to the main looper; background work is not waited for.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
