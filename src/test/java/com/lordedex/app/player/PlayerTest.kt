package com.lordedex.app.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.download.PremiumAccessException
import app.player.ui.PlayerEventListener
import com.lordedex.app.R
import com.lordedex.app.player.PlayerTestSupport.idle
import com.lordedex.app.player.PlayerTestSupport.mediaUri
import com.lordedex.app.player.PlayerTestSupport.open
import com.lordedex.app.player.PlayerTestSupport.optionLabels
import com.lordedex.app.player.PlayerTestSupport.pickOption
import com.lordedex.app.player.PlayerTestSupport.signIn
import com.lordedex.app.player.PlayerTestSupport.waitFor
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J8: the player opens a title of the stand-in's catalogue, loads its detail and episodes, resolves
 * the source and hands the stream to ExoPlayer (prepared with the stand-in's MP4 and SRT; Robolectric
 * has no video decoder, so no frame is drawn).
 */
@RunWith(AppTestRunner::class)
class PlayerTest {

    private fun subtitleButton(root: View): View? {
        if (root is ImageButton && root.drawable != null && shadowOf(root.drawable).createdFromResId == R.drawable.ic_subtitles) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) subtitleButton(root.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun watchTitleFromHome() {
        signIn("watch@example.com")
        val controller = open("fm-detektif-kota", "film", "Detektif Kota")
        val activity = controller.get()
        assertTrue(waitFor { mediaUri(activity).isNotEmpty() })
        // Two seasons (8 + 6 episodes); with no history the newest episode starts, best quality.
        assertEquals(14, activity.episodes.size)
        assertTrue(mediaUri(activity), mediaUri(activity).endsWith("/media/vod/film/fm-detektif-kota-s2e6/720p.mp4"))
        val player = activity.playerManager.player!!
        assertTrue(player.playWhenReady)
        assertTrue(waitFor { player.playbackState == Player.STATE_READY })
        val subtitles = player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations
        assertTrue(subtitles.single().uri.toString().endsWith("/media/sub/film/fm-detektif-kota-s2e6.srt"))
        assertEquals(View.GONE, activity.binding.errorOverlay.visibility)

        // Another episode from the grid of the season.
        activity.binding.episodeList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(waitFor { mediaUri(activity).contains("/fm-detektif-kota-s2e1/") })
        assertEquals("fm-detektif-kota-s2e1", activity.currentEpisode!!.id)

        controller.pause()
        val watched = activity.historyStore.getHistory().first()
        assertEquals("fm-detektif-kota", watched.id)
        assertEquals("fm-detektif-kota-s2e1", watched.lastEpisodeId)
        controller.stop().destroy()
    }

    @Test
    fun qualityChoiceIsKeptAndServerSwitches() {
        signIn("quality@example.com")
        val first = open("fm-kopi-pagi", "film", "Kopi Pagi")
        val activity = first.get()
        assertTrue(waitFor { mediaUri(activity).endsWith("/720p.mp4") })
        activity.uiController.qualityLabel!!.performClick()
        idle()
        assertEquals(listOf("Auto", "720p", "360p"), optionLabels())
        pickOption("360p")
        assertTrue(waitFor { mediaUri(activity).endsWith("/fm-kopi-pagi-s1e1/360p.mp4") })

        // The servers of the source: picking the first one plays its stream.
        activity.uiController.serverButton!!.performClick()
        idle()
        assertEquals(2, optionLabels().size)
        pickOption(optionLabels()[0])
        assertTrue(waitFor { mediaUri(activity).endsWith("/fm-kopi-pagi-s1e1/720p.mp4") })
        first.pause().stop().destroy()

        // The saved height picks the stream of the next title.
        val next = open("fm-jalan-pulang", "film", "Jalan Pulang")
        assertTrue(waitFor { mediaUri(next.get()).endsWith("/fm-jalan-pulang-s1e1/360p.mp4") })
        next.pause().stop().destroy()
    }

    @Test
    fun subtitleSelectionAndSyncOffset() {
        signIn("subtitle@example.com")
        val controller = open("fm-rumah-kosong", "film", "Rumah Kosong")
        val activity = controller.get()
        val player = activity.playerManager.player!!
        assertTrue(waitFor { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } })
        val button = subtitleButton(activity.binding.playerView)!!

        // The side-loaded file is listed once, though the player names it "1:129".
        button.performClick()
        idle()
        assertEquals(listOf("Matikan", "Indonesia"), optionLabels())
        pickOption("Matikan")
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        button.performClick()
        idle()
        pickOption("Indonesia")
        assertTrue(waitFor { activity.playerManager.getSubtitleLabel() == "Indonesia" })

        // Sync: +500 ms in the overlay, then close: the cues are replayed from a shifted copy.
        button.performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogAction).performClick()
        idle()
        assertTrue(waitFor { activity.uiController.subtitleTracks.isNotEmpty() })
        activity.binding.root.findViewById<View>(R.id.btn_subtitle_sync_overlay_forward_large).performClick()
        activity.binding.root.findViewById<View>(R.id.btn_subtitle_sync_overlay_close).performClick()
        assertTrue(waitFor { player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.scheme == "file" })
        val shifted = File(URI(player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.toString())).readText()
        assertTrue(shifted, shifted.startsWith("1\n00:00:00,500 --> 00:00:04,500\nRumah Kosong di Ujung Gang - Episode 1 (1)"))
        assertTrue(shifted.contains("\n00:00:05,500 --> 00:00:09,500\n"))
        controller.pause().stop().destroy()
    }

    @Test
    fun premiumEpisodeStaysLocked() {
        signIn("free@example.com")
        val controller = open("sd-cinta-kontrak", "shortdrama", "Cinta Kontrak Sang Pewaris")
        val activity = controller.get()
        // The newest episode (24) is past the 3 free ones: the premium prompt shows, nothing streams.
        assertTrue(waitFor { activity.binding.errorOverlay.visibility == View.VISIBLE })
        assertEquals("sd-cinta-kontrak-s1e24", activity.currentEpisode!!.id)
        assertEquals(PlayerActivity.PremiumFeature.STREAMING, activity.pendingPremiumFeature)
        assertEquals("Episode ini khusus pengguna premium.", activity.binding.root.findViewById<TextView>(R.id.error_message).text)
        assertEquals("", mediaUri(activity))

        // The prompt's button opens the packages; coming back unpaid leaves the episode locked.
        activity.binding.btnErrorRetry.performClick()
        val packages = shadowOf(activity).nextStartedActivity
        assertEquals(PremiumPackagesActivity::class.java.name, packages.component!!.className)
        shadowOf(activity).receiveResult(packages, Activity.RESULT_CANCELED, null)
        idle()
        activity.binding.episodeList.findViewHolderForAdapterPosition(23)!!.itemView.performClick()
        idle()
        assertEquals(View.VISIBLE, activity.binding.errorOverlay.visibility)
        assertEquals("", mediaUri(activity))
        // The stand-in refuses the source too (403 PREMIUM_REQUIRED).
        try {
            runBlocking { activity.fetchVideoSource("shortdrama", "sd-cinta-kontrak-s1e24", false) }
            fail("source of a premium episode was served")
        } catch (e: PremiumAccessException) {
            assertEquals("Episode ini khusus pengguna premium.", PlayerActivity.premiumMessageFor(e))
        }

        // A free episode plays.
        activity.binding.episodeList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(waitFor { mediaUri(activity).contains("/sd-cinta-kontrak-s1e1/") })
        assertEquals(View.GONE, activity.binding.errorOverlay.visibility)
        controller.pause().stop().destroy()
    }

    @Test
    fun serverFallbackOnPlaybackError() {
        signIn("fallback@example.com")
        val controller = open("fm-pencuri-bayangan", "film", "Pencuri Bayangan")
        val activity = controller.get()
        assertTrue(waitFor { mediaUri(activity).endsWith("/720p.mp4") })
        val error = PlaybackException("source failed", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // A failing stream hands over to the next one not tried yet.
        PlayerEventListener(activity).onPlayerError(error)
        assertTrue(waitFor { mediaUri(activity).endsWith("/fm-pencuri-bayangan-s1e1/360p.mp4") })
        assertFalse(activity.isErrorState)
        // With every stream tried, the error shows with a retry.
        PlayerEventListener(activity).onPlayerError(error)
        idle()
        assertTrue(activity.isErrorState)
        assertEquals(View.VISIBLE, activity.binding.errorOverlay.visibility)
        assertEquals("Gagal memuat video. Periksa koneksi internet.", activity.binding.root.findViewById<TextView>(R.id.error_message).text)
        controller.pause().stop().destroy()
    }
}
