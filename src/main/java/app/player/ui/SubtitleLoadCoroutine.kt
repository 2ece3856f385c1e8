package app.player.ui

import app.player2.PlayerSubtitle
import com.lordedex.app.ui.player.PlayerActivity

suspend fun PlayerActivity.loadSubtitleTrack(
    mutex: kotlinx.coroutines.sync.Mutex,
    track: PlayerSubtitle,
): Any? {
    // unlock() sits in finally, so it runs even when informSubtitlesAvailable throws.
    mutex.lock()
    try {
        return informSubtitlesAvailable(track)
    } finally {
        mutex.unlock()
    }
}
