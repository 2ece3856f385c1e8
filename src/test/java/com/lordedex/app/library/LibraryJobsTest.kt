/*
 * Drives the watch-history and favorites flows end to end under Robolectric against the shared
 * test backend. Two tests play one film series in PlayerActivity so the player records a history
 * entry or a favorite, while the phone test fills the stores directly. Each test then opens the TV
 * main screen or the phone screens, reads the first card, and follows its click to the next player
 * intent. It finally deletes the card through edit mode and the confirmation dialog. The card
 * helper lays the list out by hand so view holders exist, and waitFor pumps the main looper while
 * background work finishes.
 */
package com.lordedex.app.library

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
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
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Watch history and favorites: filled by the player, listed, resumed and deleted on TV and phone. */
@RunWith(AppTestRunner::class)
class LibraryJobsTest {
    /**
     * Looked up on each use, giving the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A film series whose source is film; the resume and open checks expect this id and source in
     * the player intent.
     */
    private val series = Video("fm-detektif-kota", "Detektif Kota", "", "", "", 0L, "film", source = "film")

    @Before
    fun signInWithEmptyLibrary() {
        // Signs in on the shared backend and stores the returned token as the signed-in user's,
        // with a TV device type.
        val token = TestBackend.server.signIn("library@example.com")
        UserAuthTokenManager.saveToken(AuthTokenInfoData(token, 600, "none", 600, "Bearer"), "library-device", "android_tv", null, "library@example.com")
        HistoryStore(app).let { it.replaceHistory(ArrayList(it.getHistory())) }
        // Removes every stored favorite by passing a copy of the current list, so the later
        // first-card checks see only the title played here.
        FavoritesStore(app).let { it.removeFavorites(ArrayList(it.getFavorites())) }
        // TV display mode is the default for these tests; the phone test switches it to mobile.
        AppPreferences(app).videoPrefs.edit().putString("display_mode", "tv").commit()
    }

    @Test
    fun historyOnTvListsWhatThePlayerRecordedResumesItAndDeletesIt() {
        val player = playSeries()
        // Seeks to 42 seconds so the position saved on teardown can be checked after resuming.
        player.get().playerManager.player!!.seekTo(42_000)
        // Tearing the activity down is what leaves the history entry, and single() then requires
        // the store to hold exactly that one.
        player.pause().stop().destroy()
        val saved = HistoryStore(app).getHistory().single()
        val tv = startTv()
        // Opening the history tab adds a fragment tagged HISTORY_FRAGMENT, which is found by that
        // tag below.
        tv.binding.navHistory.performClick(); idle()
        val fragment = tv.supportFragmentManager.findFragmentByTag("HISTORY_FRAGMENT") as HistoryFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_history)
        assertEquals("Detektif Kota", card(list, 0).findViewById<TextView>(R.id.tv_title).text)

        card(list, 0).performClick(); idle()
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and built by hand.
        val resume = shadowOf(tv).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, resume.component!!.className)
        assertEquals("fm-detektif-kota", resume.getStringExtra(PlayerActivity.EXTRA_BOOK_ID))
        assertEquals("film", resume.getStringExtra(PlayerActivity.EXTRA_SOURCE))
        val resumed = Robolectric.buildActivity(PlayerActivity::class.java, resume).setup()
        waitFor { resumed.get().playerManager.player?.currentMediaItem != null }
        // Resuming lands on the episode and at least the position that the history entry saved.
        assertEquals(saved.lastEpisodeId!!, resumed.get().currentEpisode!!.id)
        assertTrue(resumed.get().playerManager.player!!.currentPosition >= 42_000)
        resumed.pause().stop().destroy()

        // Deleting the only card empties the store and brings up the empty-state layout.
        deleteFirstCard(fragment.requireView(), list)
        assertTrue(HistoryStore(app).getHistory().isEmpty())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.layoutEmptyState).visibility)
    }

    @Test
    fun favoriteSavedFromThePlayerIsListedOnTvOpensThePlayerAndIsRemoved() {
        val player = playSeries()
        // Tapping the player's favorite button stores the series, and the TV favorites tab must
        // then list it.
        player.get().findViewById<View>(R.id.btn_favorite).performClick(); idle()
        player.pause().stop().destroy()
        val tv = startTv()
        tv.binding.navFavorite.performClick(); idle()
        val fragment = tv.supportFragmentManager.findFragmentByTag("FAVORITE_FRAGMENT") as FavoriteFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_favorites)
        assertEquals("Detektif Kota", card(list, 0).findViewById<TextView>(R.id.tv_title).text)

        card(list, 0).performClick(); idle()
        val open = shadowOf(tv).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        assertEquals("fm-detektif-kota", open.getStringExtra(PlayerActivity.EXTRA_BOOK_ID))

        deleteFirstCard(fragment.requireView(), list)
        assertTrue(FavoritesStore(app).getFavorites().isEmpty())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.layoutEmptyState).visibility)
    }

    @Test
    fun phoneScreensOpenFromMainListAndDeleteAfterConfirmation() {
        // The stores are seeded directly, without a player, and the display mode is switched to
        // mobile before MainActivity is built.
        HistoryStore(app).addToHistory(series)
        FavoritesStore(app).addFavorite(series)
        AppPreferences(app).videoPrefs.edit().putString("display_mode", "mobile").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.btnHistory.performClick(); idle()
        // The history button only starts HistoryActivity, so the screen is built from the recorded
        // intent and gets whatever extras MainActivity put on it.
        val history = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        deleteFirstCard(history.window.decorView, history.findViewById(R.id.rv_history))
        assertTrue(HistoryStore(app).getHistory().isEmpty())
        // The back control finishes the screen instead of starting anything.
        history.findViewById<View>(R.id.tvBack).performClick(); idle()
        assertTrue(history.isFinishing)

        main.binding.btnFavorite.performClick(); idle()
        val favorites = Robolectric.buildActivity(FavoriteActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        deleteFirstCard(favorites.window.decorView, favorites.findViewById(R.id.rv_favorites))
        assertTrue(FavoritesStore(app).getFavorites().isEmpty())
        favorites.findViewById<View>(R.id.tvBack).performClick(); idle()
        assertTrue(favorites.isFinishing)
    }

    /**
     * Builds PlayerActivity from CoroutineUtils.buildPlayerIntent for the series. It returns the
     * controller once the episode and media item are ready, so callers can drive pause, stop and
     * destroy.
     */
    private fun playSeries() = Robolectric.buildActivity(PlayerActivity::class.java, CoroutineUtils.buildPlayerIntent(app, series)).setup().also { c ->
        waitFor { c.get().currentEpisode != null && c.get().playerManager.player?.currentMediaItem != null }
    }

    private fun startTv(): TvMainActivity {
        val intent = Intent(app, TvMainActivity::class.java).putExtra("skip_initial_model_refresh", true)
        return Robolectric.buildActivity(TvMainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Edit chip, the first card, delete, then the confirmation dialog's confirm button. */
    private fun deleteFirstCard(screen: View, list: RecyclerView) {
        screen.findViewById<View>(R.id.tvEditMode).performClick(); idle()
        card(list, 0).performClick(); idle()
        screen.findViewById<View>(R.id.tvDeleteSelected).performClick(); idle()
        // The latest dialog is the one the delete control just opened, and confirming it performs
        // the deletion.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick(); idle()
    }

    private fun card(list: RecyclerView, position: Int): View {
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 1280 by 720 first. Without this, findViewHolderForAdapterPosition returns null
        // and the !! fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1280, 720)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Each round runs pending main-looper work and sleeps 20 ms so background threads can
        // progress. After 10 seconds the loop gives up and the final assert fails the test.
        while (!condition() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertTrue(condition())
    }
}
