package com.lordedex.app.player

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.StreamKey
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import app.download.PremiumAccessException
import app.player.ui.PlayerEventListener
import com.lordedex.app.R
import com.lordedex.app.player.PlayerTestSupport.idle
import com.lordedex.app.player.PlayerTestSupport.mediaUri
import com.lordedex.app.player.PlayerTestSupport.open
import com.lordedex.app.player.PlayerTestSupport.optionLabels
import com.lordedex.app.player.PlayerTestSupport.pickOption
import com.lordedex.app.player.PlayerTestSupport.signIn
import com.lordedex.app.player.PlayerTestSupport.subtitleButton
import com.lordedex.app.player.PlayerTestSupport.waitFor
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.testing.TestBackend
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
 * The player opens a title of the stand-in's catalogue, loads its detail and episodes, resolves
 * the source and hands the stream to ExoPlayer (prepared with the stand-in's MP4 and SRT; Robolectric
 * has no video decoder, so no frame is drawn).
 */
@RunWith(AppTestRunner::class)
class PlayerTest {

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
    fun nextEpisodeQueuedAtSavedQuality() {
        signIn("hls@example.com")
        val controller = open("sd-ceo-dingin", "shortdrama", "CEO Dingin Jatuh Cinta")
        val activity = controller.get()
        val player = activity.playerManager.player!!
        // A quality saved earlier (as the quality picker stores it); the newest episode is premium, episode 1 is free.
        activity.getSharedPreferences("video_prefs", Context.MODE_PRIVATE).edit().putInt("preferred_quality", 360).apply()
        assertTrue(waitFor { activity.binding.errorOverlay.visibility == View.VISIBLE })
        activity.binding.episodeList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(waitFor { mediaUri(activity).endsWith("/sd-ceo-dingin-s1e1/master.m3u8") })

        // Episode 2 is queued behind it, pinned by the probe of its playlist to the 360p variant (the second).
        assertTrue(waitFor { player.mediaItemCount == 2 })
        assertEquals(listOf(StreamKey(HlsMultivariantPlaylist.GROUP_INDEX_VARIANT, 1)), player.getMediaItemAt(1).localConfiguration!!.streamKeys)
        // When it plays, the label shows the saved quality. (Robolectric has no video decoder: applying the saved
        // quality as a track override then fails the player, as the README says, so its playback isn't checked.)
        player.seekToNextMediaItem()
        assertTrue(waitFor { activity.currentEpisode?.id == "sd-ceo-dingin-s1e2" })
        assertEquals("360P", activity.uiController.qualityLabel!!.text.toString())
        controller.pause().stop().destroy()
    }

    @Test
    fun trackProbeOnlyForHls() {
        val controller = open("fm-kota-hantu", "film", "Kota Hantu")
        val activity = controller.get()
        assertTrue(activity.needsTrackProbe("https://cdn.example/v/master.m3u8?token=1"))
        assertTrue(activity.needsTrackProbe("https://cdn.example/hls/episode-1"))
        assertFalse(activity.needsTrackProbe("https://cdn.example/v/manifest.mpd"))
        assertFalse(activity.needsTrackProbe("https://cdn.example/v/720p.mp4"))
        controller.pause().stop().destroy()
    }

    @Test
    fun probedVariantForSavedQuality() {
        val controller = open("fm-kota-hantu", "film", "Kota Hantu")
        val activity = controller.get()
        val master = TestBackend.server.baseUrl + "media/hls/shortdrama/sd-ceo-dingin-s1e1/master.m3u8"
        fun keysFor(saved: Int): List<StreamKey> {
            activity.getSharedPreferences("video_prefs", Context.MODE_PRIVATE).edit().putInt("preferred_quality", saved).commit()
            return activity.probeStreamKeys(master, null)
        }
        // Variants 720p (0) and 360p (1): the nearest not above the saved height, else the lowest; nothing for Auto.
        assertEquals(listOf(StreamKey(HlsMultivariantPlaylist.GROUP_INDEX_VARIANT, 0)), keysFor(720))
        assertEquals(listOf(StreamKey(HlsMultivariantPlaylist.GROUP_INDEX_VARIANT, 1)), keysFor(480))
        assertEquals(listOf(StreamKey(HlsMultivariantPlaylist.GROUP_INDEX_VARIANT, 1)), keysFor(240))
        assertEquals(emptyList<StreamKey>(), keysFor(0))
        controller.pause().stop().destroy()
    }

    @Test
    fun audioTrackChoice() {
        signIn("audio@example.com")
        val controller = open("fm-langit-senja", "film", "Langit Senja")
        val activity = controller.get()
        val player = activity.playerManager.player!!
        fun selectedLanguage() = player.currentTracks.groups.singleOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }?.getTrackFormat(0)?.language
        // The stand-in's MP4 has an English and a Korean track: the audio button shows, English (the device's) plays.
        val button = activity.uiController.audioTrackButton!!
        assertTrue(waitFor { button.visibility == View.VISIBLE && selectedLanguage() == "en" })
        button.performClick()
        idle()
        assertEquals(listOf("English Mono", "Korean Mono"), optionLabels())
        pickOption("Korean Mono")
        assertTrue(waitFor { selectedLanguage() == "ko" })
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
