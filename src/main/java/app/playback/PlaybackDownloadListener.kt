package app.playback

import androidx.media3.exoplayer.offline.Download

/** Told by the download tracker about every change to one of its downloads. */
interface PlaybackDownloadListener {
    fun onDownloadChanged(download: Download)
}
