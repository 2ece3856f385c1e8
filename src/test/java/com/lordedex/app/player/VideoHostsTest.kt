package com.lordedex.app.player

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import app.extractor.ComparatorWrapper
import app.extractor.ExtractorResult
import app.extractor.ExtractorStream
import app.extractor.SiteExtractor
import app.mega.MegaDataSource
import app.mega.MegaStreamResolver
import app.playback.PlaybackCache
import app.player.ui.PlayerEventListener
import backend.hostLink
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
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

/**
 * The player on a title whose servers are video-host links (Dailymotion, OK.ru, MEGA) and an FLV stream,
 * resolved by the app's extractors against the hosts' stand-in (stubs/backend/backend/VideoHosts.kt).
 */
@RunWith(AppTestRunner::class)
class VideoHostsTest {

    @After
    fun hostsAnswerAgain() = TestBackend.server.refusedHosts.clear()

    @Test
    fun eachServerResolvesAndPlays() {
        signIn("hosts@example.com")
        val controller = open("fm-sinyal-terakhir", "film", "Sinyal Terakhir")
        val activity = controller.get()
        val player = activity.playerManager.player!!
        fun playsReady(uri: (String) -> Boolean) = waitFor { uri(mediaUri(activity)) && player.playbackState == Player.STATE_READY }

        // Dailymotion: the metadata's HLS playlist (which wants the cookies the extractor set) and its subtitle.
        assertTrue(mediaUri(activity), playsReady { Regex("https://www\\.dailymotion\\.com/cdn/manifest/video/x\\w+/master\\.m3u8\\?.*").matches(it) })
        assertTrue(player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.any { it.uri.toString().endsWith("/id.vtt") })
        assertEquals("https://www.dailymotion.com", activity.requestHeaders!!["Origin"])

        activity.uiController.serverButton!!.performClick()
        idle()
        val servers = optionLabels()
        assertEquals(servers.toString(), 4, servers.size)
        assertEquals(listOf("dailymotion", "okru", "mega", "flv"), servers.map { it.substringBefore(' ').lowercase() })

        // OK.ru: the embed page's best quality; the other quality is offered and keeps the page's headers.
        pickOption(servers[1])
        assertTrue(mediaUri(activity), playsReady { it.contains("/720p.mp4?okid=") && it.endsWith("&q=hd") })
        assertEquals(listOf("720p", "360p"), activity.availableSubtitleTracks!!.map { it.quality })
        val low = activity.availableSubtitleTracks!![1].url
        assertEquals("https://ok.ru", PlaybackCache.buildRequestHeaders(Uri.parse(low), null)["Origin"])
        // The quality picker offers the link's own qualities; 360p plays on the same server.
        activity.uiController.qualityLabel!!.performClick()
        idle()
        assertEquals(listOf("Auto", "720p", "360p"), optionLabels())
        pickOption("360p")
        assertTrue(mediaUri(activity), playsReady { it == low })
        assertEquals(1, activity.selectedStreamIndex)

        // MEGA: decrypted on the fly, and a seek is served from the ranges of the encrypted file.
        activity.uiController.serverButton!!.performClick()
        idle()
        pickOption(servers[2])
        assertTrue(mediaUri(activity), playsReady { it.startsWith("https://mega.nz/file/") })
        player.seekTo(30_000)
        assertTrue(waitFor { player.playbackState == Player.STATE_READY && player.currentPosition >= 30_000 })

        activity.uiController.serverButton!!.performClick()
        idle()
        pickOption(servers[3])
        assertTrue(mediaUri(activity), playsReady { it.endsWith("/media/flv/film/fm-sinyal-terakhir-s1e1.flv") })
        // The FLV server: the title's qualities, and the episode's own subtitle without Dailymotion's.
        activity.uiController.qualityLabel!!.performClick()
        idle()
        assertEquals(listOf("Auto", "720p"), optionLabels())
        ShadowDialog.getLatestDialog().dismiss()
        subtitleButton(activity.binding.playerView)!!.performClick()
        idle()
        assertEquals(listOf("Matikan", "Indonesia"), optionLabels())
        controller.pause().stop().destroy()
    }

    @Test
    fun refusedLinksFallBackToTheNextServer() {
        signIn("refused@example.com")
        TestBackend.server.refusedHosts += listOf("dailymotion", "okru", "mega")
        val controller = open("fm-sinyal-terakhir", "film", "Sinyal Terakhir")
        val activity = controller.get()
        // Dailymotion and OK.ru refuse the extraction, MEGA the playback ticket: the FLV server plays.
        assertTrue(mediaUri(activity), waitFor(25_000) { mediaUri(activity).endsWith(".flv") })
        assertEquals(3, activity.selectedStreamIndex)
        assertFalse(activity.isErrorState)
        // With every server tried, the player's message shows.
        PlayerEventListener(activity).onPlayerError(PlaybackException("flv failed", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        idle()
        assertEquals(View.VISIBLE, activity.binding.errorOverlay.visibility)
        assertEquals("Gagal memuat video. Periksa koneksi internet.", activity.binding.root.findViewById<TextView>(R.id.error_message).text)
        controller.pause().stop().destroy()
    }

    @Test
    fun megaLinksParseAndDecryptByRange() {
        val link = MegaStreamResolver.parsePublicLink("https://mega.nz/file/AbC-12_x#k3y")
        assertEquals("AbC-12_x" to "k3y", link.handle to link.keyBase64Url)
        assertEquals("h" to "k!2", MegaStreamResolver.parsePublicLink("https://mega.co.nz/#!h!k!2").let { it.handle to it.keyBase64Url })
        assertEquals("h", MegaStreamResolver.parsePublicLink("https://www.mega.nz/embed/h#k").handle)
        for (bad in listOf("https://notmega.nz/file/h#k", "https://mega.nz/file/h", "https://mega.nz/folder/h#k")) {
            assertTrue(bad, runCatching { MegaStreamResolver.parsePublicLink(bad) }.exceptionOrNull() is IOException)
        }

        // The catalogue's MEGA link and the plain file it stands for.
        val server = TestBackend.server
        val megaUrl = server.hostLink(server.catalog.file.videos.first { it.key == "fm-sinyal-terakhir" }.episodes.first(), "mega")
        val plain = URL(server.baseUrl + "media/vod/film/fm-sinyal-terakhir-s1e1/720p.mp4").readBytes()
        // MEGA's scheme, with the JDK's cipher: AES key = key words 0-3 xor 4-7, counter block = words 4-5 then the block index.
        val raw = Base64.getUrlDecoder().decode(megaUrl.substringAfter('#'))
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16) { (raw[it].toInt() xor raw[it + 16].toInt()).toByte() }, "AES"),
            IvParameterSpec(raw.copyOfRange(16, 24) + ByteArray(7) + byteArrayOf(6)))
        val mirror = MegaStreamResolver.resolveTicket(MegaStreamResolver.parsePublicLink(megaUrl), true).mirrors.single()
        assertArrayEquals(cipher.doFinal(plain.copyOfRange(96, 160)), MegaStreamResolver.fetchMirror(mirror, 96, 160))

        // The data source unpacks the link's key and decrypts from any offset, aligned or not.
        for (position in listOf(0L, 100L, plain.size - 7L)) {
            val source = MegaDataSource()
            val length = source.open(DataSpec.Builder().setUri(megaUrl).setPosition(position).build())
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val n = source.read(buffer, 0, buffer.size)
                if (n < 0) break
                out.write(buffer, 0, n)
            }
            source.close()
            assertEquals(plain.size - position, length)
            assertArrayEquals(plain.copyOfRange(position.toInt(), plain.size), out.toByteArray())
        }
    }

    @Test
    fun extractedQualitiesBestFirst() {
        val site = SiteExtractor(1)
        val streams = listOf("low", "full", "mobile", "odd", "hd").map { ExtractorStream("u-$it", site.normalizeQuality(it)) }
        assertEquals(listOf("1080p", "720p", "360p", "144p", "odd"), streams.sortedWith(ComparatorWrapper(0, site)).map { it.quality })
    }

    @Test
    fun onlyRecordedUrlsGetTheirHeaders() {
        PlaybackCache.setUrlHeaders(ExtractorResult("https://cdn.example/a.mp4", subtitles = emptyList()), mapOf("Origin" to "https://ok.ru", "User-Agent" to "Host UA"))
        val recorded = PlaybackCache.buildRequestHeaders(Uri.parse("https://cdn.example/a.mp4"), mapOf("Origin" to "https://caller"))
        // Per-URL headers replace the defaults; the caller's own request headers still win.
        assertEquals("https://caller" to "Host UA", recorded["Origin"] to recorded["User-Agent"])
        val other = PlaybackCache.buildRequestHeaders(Uri.parse("https://cdn.example/b.mp4"), null)
        assertEquals(null, other["Origin"])
        assertTrue(other["User-Agent"]!!.contains("Android"))
    }
}
