package app.ui.coroutines

import android.content.Context
import android.content.Intent
import android.view.Window
import androidx.core.view.WindowCompat
import com.lordedex.app.data.model.Video
import com.lordedex.app.ui.player.PlayerActivity

/** Small helpers shared by screens: the player intent of a video, window insets and clamping. */
object CoroutineUtils {

    /**
     * The intent that opens a video in the player: a titled source opens by id and source, a
     * legacy video by its url (the same extras as the search results).
     */
    @JvmStatic
    fun buildPlayerIntent(context: Context, video: Video): Intent {
        val intent = Intent(context, PlayerActivity::class.java)
        val source = video.source
        if (!source.isNullOrEmpty() && source != "Legacy") {
            intent.putExtra(PlayerActivity.EXTRA_BOOK_ID, video.id)
            intent.putExtra(PlayerActivity.EXTRA_SOURCE, source)
            intent.putExtra(PlayerActivity.EXTRA_VIDEO_TITLE, video.judul)
            intent.putExtra(PlayerActivity.EXTRA_VIDEO_COVER, video.urlThumbnail)
            // No episode extra: the player then resumes a watched title from its history entry
            // (episode and position), StartupCoroutine.resumeEpisode.
        } else {
            intent.putExtra(PlayerActivity.EXTRA_VIDEO_URL, video.urlVideo.ifEmpty { video.id })
            intent.putExtra(PlayerActivity.EXTRA_VIDEO_TITLE, video.judul)
        }
        intent.putExtra(PlayerActivity.EXTRA_VIDEO_COVER_IS_LANDSCAPE, video.coverIsLandscape)
        return intent
    }

    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, fits: Boolean) = WindowCompat.setDecorFitsSystemWindows(window, fits)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
