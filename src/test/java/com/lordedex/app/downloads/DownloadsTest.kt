package com.lordedex.app.downloads

import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.auth.AuthCoordinator
import app.auth.PendingPayment
import app.playback.AppPreferences
import app.tv.ui.DownloadSeriesAdapter
import app.work2.ApiClientHolder
import com.lordedex.app.R
import com.lordedex.app.data.service.MyDownloadService
import com.lordedex.app.player.PlayerTestSupport.idle
import com.lordedex.app.player.PlayerTestSupport.mediaUri
import com.lordedex.app.player.PlayerTestSupport.open
import com.lordedex.app.player.PlayerTestSupport.signIn
import com.lordedex.app.player.PlayerTestSupport.waitFor
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
import com.lordedex.app.ui.download.DownloadsHistoryActivity
import com.lordedex.app.ui.player.PlayerActivity
import h6.DownloadManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Episodes picked in the player are queued through h6.DownloadManager and Media3's
 * MyDownloadService, downloaded from the stand-in and managed on the downloads screen. Robolectric
 * does not run started services: the tests deliver the app's service intents to one service
 * instance, as Android would.
 */
@RunWith(AppTestRunner::class)
class DownloadsTest {
    private var service: ServiceController<MyDownloadService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Media3's manager lives as long as the process: it was built on the first app of this JVM. */
    private val host get() = DownloadManager.exoDownloadManager!!.context as Application

    /** Hands the service intents the app started (add, stop reason) to the download service. */
    private fun deliverServiceIntents() {
        val running = service ?: Robolectric.buildService(MyDownloadService::class.java).create().also { service = it }
        var startId = 0
        while (true) {
            val intent = shadowOf(host).nextStartedService ?: break
            running.withIntent(intent).startCommand(0, ++startId)
        }
        idle()
    }

    private fun buyPremium() {
        val order = runBlocking {
            AuthCoordinator.payments.createOrder(AppPreferences(RuntimeEnvironment.getApplication()), ApiClientHolder(), "premium_30_days", null, null, "qris")
        } as PendingPayment
        TestBackend.server.markOrderPaid(order.order.orderId)
    }

    private fun items(bookId: String) = DownloadManager.getItems().filter { it.bookId == bookId }

    /** Opens the title, picks the episodes at the given rows besides the playing one, and starts. */
    private fun downloadFromPlayer(key: String, title: String, vararg rows: Int, quality: String? = null) {
        assertTrue(waitFor { DownloadManager.exoDownloadManager != null })
        DownloadManager.deleteBook(key)
        val controller = open(key, "film", title)
        val activity = controller.get()
        assertTrue(waitFor { mediaUri(activity).isNotEmpty() })
        activity.binding.root.findViewById<View>(R.id.btn_download).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.listDownloadEpisodes)
        rows.forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        val qualities = dialog.findViewById<Spinner>(R.id.spinnerDownloadQuality)
        quality?.let { label -> qualities.setSelection((0 until qualities.count).first { qualities.getItemAtPosition(it) == label }) }
        dialog.findViewById<View>(R.id.btnDownloadStart).performClick()
        idle()
        controller.pause().stop().destroy()
    }

    /** The downloads screen (as the account page opens it), with the series of bookId opened. */
    private fun openDownloadsOf(bookId: String): Pair<DownloadsHistoryActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(DownloadsHistoryActivity::class.java).setup().get()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.rv_downloads)
        val row = (list.adapter as DownloadSeriesAdapter).items.indexOfFirst { it.first == bookId }
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.contentLayout).performClick()
        idle()
        return screen to list
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun downloadEpisodesForOffline() {
        signIn("downloader@example.com")
        buyPremium()
        downloadFromPlayer("fm-keluarga-cemara", "Keluarga Cemara", 0, quality = "360P")
        assertTrue(waitFor { items("fm-keluarga-cemara").count { !it.id.startsWith("pending_") } == 2 })
        // The quality picked in the dialog chooses the stream of each episode's download source.
        assertTrue(items("fm-keluarga-cemara").all { it.id.endsWith("/360p.mp4") })
        assertEquals(listOf("Antrean", "Antrean"), items("fm-keluarga-cemara").map { it.status })
        deliverServiceIntents()
        assertTrue(waitFor { items("fm-keluarga-cemara").all { it.status == "Selesai" } })

        val (screen, list) = openDownloadsOf("fm-keluarga-cemara")
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Siap Offline", list.row(0).findViewById<TextView>(R.id.tvStatus).text)
        // Playing a finished episode opens the player on it, which plays the downloaded copy.
        list.row(0).findViewById<View>(R.id.btnAction).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals("fm-keluarga-cemara-s1e1", intent.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID))
        val offline = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val downloaded = items("fm-keluarga-cemara").first { it.episodeId == "fm-keluarga-cemara-s1e1" }
        assertTrue(waitFor { mediaUri(offline.get()) == downloaded.id })
        offline.pause().stop().destroy()

        list.row(0).findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        deliverServiceIntents()
        assertTrue(waitFor { items("fm-keluarga-cemara").map { it.episodeId } == listOf("fm-keluarga-cemara-s1e12") })
    }

    @Test
    fun downloadWithoutEntitlementGivesThePremiumReason() {
        signIn("no-premium@example.com")
        downloadFromPlayer("fm-dapur-juara", "Dapur Juara")
        assertTrue(waitFor { items("fm-dapur-juara").singleOrNull()?.status == "Gagal" })
        val app = RuntimeEnvironment.getApplication()
        val expected = app.getString(R.string.premium_access_download_title) + "\n" +
            app.getString(R.string.premium_access_download_message_no_active_entitlement)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == expected })
        assertEquals(null, shadowOf(host).peekNextStartedService())
    }

    @Test
    fun pauseAndResumeFromTheDownloadsScreen() {
        signIn("pauser@example.com")
        buyPremium()
        downloadFromPlayer("fm-pasukan-elite", "Pasukan Elite")
        assertTrue(waitFor { items("fm-pasukan-elite").singleOrNull()?.id?.startsWith("http") == true })
        // Paused from the list while it downloads: the stand-in is held from answering (its media
        // cache locked) until the service has both the add and the stop.
        val (_, list) = openDownloadsOf("fm-pasukan-elite")
        assertEquals("Antrean", list.row(0).findViewById<TextView>(R.id.tvStatus).text)
        synchronized(TestBackend.server.mediaCache) {
            list.row(0).findViewById<View>(R.id.btnControl).performClick()
            deliverServiceIntents()
        }
        assertTrue(waitFor { items("fm-pasukan-elite").single().status == "Dijeda" })
        assertTrue(waitFor { list.row(0).findViewById<TextView>(R.id.tvStatus).text == "Dijeda" })
        // Resumed: the download is added again and finishes.
        list.row(0).findViewById<View>(R.id.btnControl).performClick()
        assertTrue(waitFor { shadowOf(host).peekNextStartedService() != null })
        deliverServiceIntents()
        assertTrue(waitFor { items("fm-pasukan-elite").single().status == "Selesai" })
        assertTrue(waitFor { list.row(0).findViewById<TextView>(R.id.tvStatus).text == "Siap Offline" })
    }
}
