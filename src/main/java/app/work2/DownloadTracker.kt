/*
 * Mirrors Media3's download index in a map keyed by request URI and passes each change to the
 * registered listeners. The constructor first attaches a DownloadManager listener, then reads the
 * stored index, so the map holds both saved downloads and live updates. The add, pause and remove
 * methods never edit the map. They send commands to MyDownloadService, and the map changes only
 * when the manager calls back.
 */
package app.work2

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import app.playback.PlaybackDownloadListener
import com.lordedex.app.data.service.MyDownloadService
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the Media3 download list by URI and tells its listeners about each change. Commands go to
 * MyDownloadService; a download's request id is its URI string.
 */
class DownloadTracker(context: Context, downloadManager: DownloadManager) {
    val context: Context = context.applicationContext
    /**
     * A copy-on-write set lets listeners be added or removed while a callback is iterating over
     * them.
     */
    val listeners = CopyOnWriteArraySet<PlaybackDownloadListener>()
    val downloads = ConcurrentHashMap<Uri, Download>()

    init {
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                // A later update for the same URI replaces the earlier entry.
                downloads[download.request.uri] = download
                listeners.forEach { it.onDownloadChanged(download) }
            }

            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                downloads.remove(download.request.uri)
                // Removal also goes through onDownloadChanged, and the entry is already gone when
                // listeners run.
                listeners.forEach { it.onDownloadChanged(download) }
            }
        })
        try {
            // use closes the cursor even when reading throws.
            downloadManager.downloadIndex.getDownloads().use { cursor ->
                while (cursor.moveToNext()) {
                    val download = cursor.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            // If reading fails, the map holds only what later callbacks add.
            Log.w("DownloadTracker", "Failed to query downloads", e)
        }
    }

    fun addDownload(uri: Uri, mimeType: String?, data: ByteArray?) {
        // The id is uri.toString(), the same string pauseDownload and removeDownload pass back.
        val request = DownloadRequest.Builder(uri.toString(), uri)
            .setMimeType(mimeType)
            .setData(data)
            .build()
        // Here the service is started in the foreground; pause and remove pass false.
        DownloadService.sendAddDownload(context, MyDownloadService::class.java, request, true)
    }

    /** Media3 has no pause per download, so a non-zero stop reason holds it until re-added. */
    fun pauseDownload(uri: Uri) {
        DownloadService.sendSetStopReason(context, MyDownloadService::class.java, uri.toString(), 1, false)
    }

    fun removeDownload(uri: Uri) {
        DownloadService.sendRemoveDownload(context, MyDownloadService::class.java, uri.toString(), false)
    }
}
