// Stand-in for AssHandler of io.github.peerless2012:ass-media (the libass subtitle renderer for media3),
// which no registry serves. It renders no bitmaps: ASS/SSA tracks are parsed into text cues by media3's
// own subtitle parser (see AssSubtitleParserFactory) and shown by the player's SubtitleView. It keeps the
// state the app reads: render type, video/surface size, video time and its callback, fonts and tracks.
package io.github.peerless2012.ass.media

import android.util.Size
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import io.github.peerless2012.ass.media.type.AssRenderType

class AssHandler(val renderType: AssRenderType) {

    /** Receives rendered frames; the app sets it by reflection. This stand-in renders none. */
    @Suppress("unused")
    private var renderCallback: ((Any?) -> Unit)? = null

    /** Render source of the selected track; null because this stand-in has no native renderer. */
    val renderSource: Any? = null

    var videoSize: Size = Size(0, 0)
        private set
    var surfaceSize: Size = Size(0, 0)
        private set

    private var videoTimeUs = 0L
    private var videoTimeCallback: ((Long) -> Unit)? = null
    private val fonts = LinkedHashMap<String, ByteArray>()
    private val tracks = LinkedHashSet<String>()

    fun init(player: Player) {
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                videoSize = Size(size.width, size.height)
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                surfaceSize = Size(width, height)
            }
        })
    }

    fun addFont(name: String, bytes: ByteArray) {
        fonts[name] = bytes
    }

    fun hasTracks(): Boolean = tracks.isNotEmpty()

    /** Called by the parser factory for each ASS/SSA track it is asked to parse. */
    internal fun addTrack(id: String) {
        tracks.add(id)
    }

    fun setVideoTime(timeUs: Long) {
        videoTimeUs = timeUs
        videoTimeCallback?.invoke(timeUs)
    }

    fun setVideoTimeCallback(callback: ((Long) -> Unit)?) {
        videoTimeCallback = callback
    }
}
