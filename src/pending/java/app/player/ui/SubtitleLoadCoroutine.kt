package app.player.ui

import app.player2.PlayerSubtitle
import com.lordedex.app.ui.player.PlayerActivity

suspend fun PlayerActivity.loadSubtitleTrack(
    mutex: gc.i_2,
    track: PlayerSubtitle,
): Any? {
    // c() sits in finally, so it runs even when informSubtitlesAvailable throws.
    mutex.a()
    try {
        return informSubtitlesAvailable(track)
    } finally {
        mutex.c()
    }
}
