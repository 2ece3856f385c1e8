/*
 * Checks the view-model rules that the home screen's jobs depend on, using the shared test backend
 * and helpers from HomeJobsTest's companion. The paging check runs r_2 directly on lists of
 * videos. The other tests drive a StreamingViewModel through source and category choices and wait
 * for its LiveData to settle. Tests that change the backend's outages or a model's status restore
 * them in finally blocks, since TestBackend.server is shared by every test.
 */
package com.lordedex.app.home

import android.os.Looper
import androidx.lifecycle.r_2
import androidx.recyclerview.widget.GridLayoutManager
import app.playback.AppPreferences
import app.tv.ui.StreamingViewModel
import com.lordedex.app.data.model.Video
import com.lordedex.app.home.HomeJobsTest.Companion.click
import com.lordedex.app.home.HomeJobsTest.Companion.home
import com.lordedex.app.home.HomeJobsTest.Companion.idle
import com.lordedex.app.home.HomeJobsTest.Companion.signIn
import com.lordedex.app.home.HomeJobsTest.Companion.startMain
import com.lordedex.app.home.HomeJobsTest.Companion.waitFor
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the home jobs rest on: paging, request order, error messages and grid columns. */
@RunWith(AppTestRunner::class)
class HomeRulesTest {

    /**
     * Builds a Video whose first two constructor arguments are both the id, so results can be
     * compared by id alone.
     */
    private fun video(id: String) = Video(id, id, "", "", "", 0L, "")

    /**
     * Runs r_2 on the shown list and the new page, casts its result to a suspending step, and
     * invokes that step inside runBlocking. It then reduces the added videos to their ids and
     * passes the Boolean back unchanged.
     */
    private fun dedupe(shown: List<String>, page: List<String>): Pair<List<String>, Boolean> = runBlocking {
        @Suppress("UNCHECKED_CAST")
        val step = r_2(shown.map(::video), page.map(::video), null, 4) as suspend CoroutineScope.() -> Pair<List<Video>, Boolean>
        step().let { (added, any) -> added.map { it.id } to any }
    }

    @Test
    fun aNextPageKeepsOnlyVideosNotShownYet() {
        // Shown [a, b] and page [b, c, c] yield only c, once: b is dropped as already shown and
        // the second c as a repeat within the page, and true reports that something was added.
        assertEquals(listOf("c") to true, dedupe(listOf("a", "b"), listOf("b", "c", "c")))
        // A page of repeats adds nothing: loadNextPage ends paging on it.
        assertEquals(emptyList<String>() to false, dedupe(listOf("a", "b"), listOf("a", "b")))
    }

    /** A view model of a signed-in user showing Lorde Drama, with Populer and Romansa loaded once. */
    private fun dramaViewModel(): StreamingViewModel {
        // Signs in as a phone user through HomeJobsTest's helper before the view model is built.
        signIn("mobile")
        val vm = StreamingViewModel(RuntimeEnvironment.getApplication())
        // The provider list must be loaded before selectSource can find Lorde Drama by name.
        waitFor { !vm.allModelsView.value.isNullOrEmpty() }
        vm.selectSource("Lorde Drama")
        // Populer is the category chosen on selecting the source, and its first page holds 8
        // videos.
        waitFor { vm.currentCategoryId == "populer" && vm.videoList.value?.size == 8 }
        vm.selectCategory("Romansa")
        waitFor { vm.currentCategoryId == "romansa" && vm.videoList.value?.size == 4 }
        // No wait follows: the size check passes on the same call, so Populer's list is back
        // without a new load.
        vm.selectCategory("Populer")
        assertEquals(8, vm.videoList.value?.size)
        return vm
    }

    @Test
    fun answersForAnEarlierChoiceAreDropped() {
        val vm = dramaViewModel()
        // Populer's next page and CEO's first are held at the stand-in while the user goes on to
        // Romansa (cached): neither may land in what is shown or cached for it.
        synchronized(TestBackend.server) {
            vm.loadNextPage()
            vm.selectCategory("CEO")
            vm.selectCategory("Romansa")
        }
        // Waiting for isLoadingMore to clear shows the held next-page request has finished. The
        // extra 300 ms of main-looper time lets any late post from either reply run before the
        // checks.
        waitFor { vm.isLoadingMore.value == false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Every item is cast to Video and checked by kategori, so a single Populer or CEO video
        // among the four would fail.
        val romansa = vm.videoList.value!!.map { (it as Video).kategori }
        assertEquals(List(4) { "Romansa" }, romansa)
        // Cache keys join the provider prefix and the category id, and Romansa's entry must still
        // hold exactly its 4 videos.
        assertEquals(4, vm.itemsCache["shortdrama_romansa"]!!.size)
        assertFalse("shortdrama_ceo" in vm.itemsCache)
    }

    @Test
    fun theMessageTellsMaintenanceFromAFailedLoad() {
        val vm = dramaViewModel()
        // A category the backend has no content for yields the failed-load message, naming the
        // provider.
        vm.selectCategory("Tidak Ada")
        waitFor { vm.errorMessage.value != null }
        assertEquals("Lorde Drama gagal memuat konten. Coba lagi nanti.", vm.errorMessage.value)

        vm.selectCategory("Populer")
        waitFor { vm.videoList.value?.size == 8 }
        // An outage on the shortdrama provider makes the next-page request fail. Clearing it in
        // finally keeps the shared backend usable by later tests even when waitFor fails.
        TestBackend.server.catalog.outages += "shortdrama"
        try {
            vm.loadNextPage()
            waitFor { vm.errorMessage.value != null }
        } finally {
            TestBackend.server.catalog.outages.clear()
        }
        assertEquals("Lorde Drama sedang bermasalah. Coba lagi nanti.", vm.errorMessage.value)
        // A failed next page does not advance currentPage, which stays at 1.
        assertEquals(1, vm.currentPage)

        val film = TestBackend.server.catalog.models.first { it.id == "film" }
        // The film model is marked as under maintenance on the server before Lorde Film is chosen,
        // and set back to active afterwards.
        film.status = "maintenance"
        try {
            vm.selectSource("Lorde Film")
            // The earlier drama message is still non-null, so the wait matches on Film instead.
            waitFor { vm.errorMessage.value?.contains("Film") == true }
        } finally {
            film.status = "active"
        }
        assertEquals("Lorde Film sedang maintenance. Coba lagi nanti.", vm.errorMessage.value)
        // A provider under maintenance shows an empty list rather than the previous provider's
        // videos.
        assertTrue(vm.videoList.value!!.isEmpty())
        // The provider now counts as under maintenance: its categories are not asked for.
        vm.selectCategory("Aksi")
        assertEquals("Lorde Film sedang maintenance. Coba lagi nanti.", vm.errorMessage.value)
        // The view model keeps its own maintenance status even though the server's model is
        // already active again.
        assertEquals("maintenance", vm.allModelsView.value!!.first { it.id == "film" }.status)
    }

    @Test
    fun gridColumnsFollowTheTvSettingAndLandscapeCovers() {
        // Starts the TV main screen through HomeJobsTest's helpers and waits for its first 10
        // videos.
        val tvHome = home(startMain("tv"))
        waitFor { tvHome.tvVideoAdapter?.itemCount == 10 }
        val tvGrid = tvHome.binding!!.videoRecycler.layoutManager as GridLayoutManager
        // Seven columns is the TV grid's value before tv_grid_span is set.
        assertEquals(7, tvGrid.spanCount)
        // commit writes synchronously. After idling, the same layout manager already has 5
        // columns, so the setting reaches the open grid without rebuilding it.
        AppPreferences(RuntimeEnvironment.getApplication()).videoPrefs.edit().putInt("tv_grid_span", 5).commit()
        idle()
        assertEquals(5, tvGrid.spanCount)

        val phoneHome = home(startMain("mobile"))
        waitFor { phoneHome.videoAdapter?.itemCount == 10 }
        val phoneGrid = phoneHome.binding!!.videoRecycler.layoutManager as GridLayoutManager
        // Phone grids with portrait covers use three columns.
        assertEquals(3, phoneGrid.spanCount)
        // Live channels come with landscape covers: two columns.
        phoneHome.binding!!.drawerButton.performClick()
        idle()
        click(phoneHome.binding!!.drawerList, "Lorde TV")
        // Lorde TV starts on its berita category with 3 channels.
        waitFor { phoneHome.viewModel.currentCategoryId == "berita" && phoneHome.videoAdapter?.itemCount == 3 }
        assertEquals(2, phoneGrid.spanCount)
    }
}
