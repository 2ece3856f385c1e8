/*
 * Sets up the download tracker at startup and chooses which episode the player opens first.
 * ensureExoInit builds a DownloadTracker over the playback cache's download manager, hands it to
 * DownloadRepository, then loads pending work and refreshes state. resumeEpisode reads and clears
 * PlayerActivity fields in a fixed priority: an explicit source key, then a pending index, then
 * saved watch history unless autoplay is pending, then the last listed episode.
 */
package app.download

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.lordedex.app.data.model.UnifiedEpisode
import app.playback.PlaybackCache
import app.player.ui.PlayerTrackDialogs
import com.lordedex.app.ui.player.PlayerActivity
import app.work2.DownloadTracker
import h6.DownloadManager as DownloadRepository

class StartupCoroutine {

    /** Creates the download manager and registers the repository as its listener. */
    fun ensureExoInit(context: Context?) {
        // A null context fails at the !! here; the exception is caught and logged, and the
        // assignments below are skipped.
        try {
            val exoCache = PlaybackCache.getDownloadManager(context!!)
            val dm = DownloadTracker(context!!, exoCache)
            dm.listeners.add(DownloadRepository)
            DownloadRepository.exoDownloadManager = dm
            DownloadRepository.loadPending()
            DownloadRepository.refreshState()
        } catch (e: Exception) {
            Log.e("DownloadRepository", "Failed to initialize download repository", e)
        } finally {
            // Runs on success and failure alike, so initStarted is false whenever this method
            // returns.
            DownloadRepository.initStarted = false
        }
    }

    fun resumeEpisode(activity: PlayerActivity) {
        // A source key wins first; if no episode has that id, the key stays set and the index path
        // below is tried.
        val keyToPlay = activity.currentSourceKey
        if (keyToPlay != null) {
            val targetEp = activity.episodes.find { it.id == keyToPlay }
            if (targetEp != null) {
                activity.currentStreamUrl(targetEp)
                activity.currentSourceKey = null
                // -1 marks no pending index; resetting it stops the index path from firing on a
                // later call.
                activity.playbackRetryCount = -1
                return
            }
        }

        // playbackRetryCount serves as an episode index here, so a value of 3 plays via
        // currentEpisodeId(3) and is then reset to -1.
        val indexToPlay = activity.playbackRetryCount
        if (indexToPlay != -1) {
            activity.currentEpisodeId(indexToPlay)
            activity.playbackRetryCount = -1
            return
        }

        val lastEpisode = activity.episodes.lastOrNull()
        // Every branch below that uses this value runs only when lastEpisode is null, so the value
        // there is 1.
        val defaultEpisodeNum = lastEpisode?.number ?: 1
        
        if (!activity.autoPlayPending) {
            val history = activity.playbackViewModel.value
            // History entry for this book, matched by bookId; null when the book has no saved
            // history.
            val savedVideo = history.history.find { it.id == activity.bookId }

            if (savedVideo != null) {
                val lastEpisodeId = savedVideo.lastEpisodeId
                // Resolution order: saved episode id, then saved episode number if positive, then
                // the last listed episode.
                var targetEpisode: UnifiedEpisode? = lastEpisodeId?.let { id -> activity.episodes.find { it.id == id } }

                // A lastEpisode of 0 or less means no usable number was saved.
                if (targetEpisode == null && savedVideo.lastEpisode > 0) {
                    targetEpisode = activity.findEpisodeByNumber(savedVideo.lastEpisode)
                }
                if (targetEpisode == null) {
                    targetEpisode = lastEpisode
                }
                
                // The saved position is applied to whichever episode is chosen, including the
                // last-episode fallback.
                val resumePosition = savedVideo.lastPosition

                if (targetEpisode != null) {
                    activity.currentStreamUrl(targetEpisode, resumePosition)
                    Toast.makeText(activity, "Melanjutkan episode ${targetEpisode.displayLabel}", Toast.LENGTH_SHORT).show()
                } else {
                    // Reached only when the episode list is empty, so this opens episode 1 at the
                    // saved position.
                    activity.currentEpisodeIndex = defaultEpisodeNum
                    activity.currentEpisodeId(defaultEpisodeNum, resumePosition)
                    Toast.makeText(activity, "Melanjutkan episode $defaultEpisodeNum", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (lastEpisode != null) {
                    activity.currentStreamUrl(lastEpisode)
                } else {
                    activity.currentEpisodeId(1)
                }
            }
        } else {
            // With autoplay pending, history is ignored and the last listed episode starts without
            // a resume position.
            if (lastEpisode != null) {
                activity.currentStreamUrl(lastEpisode)
            } else {
                activity.currentEpisodeId(defaultEpisodeNum)
            }
        }
    }

    /**
     * Runnable that shows a short toast through the activity's application context.
     */
    class AllDownloaded(private val trackDialogs: PlayerTrackDialogs) : Runnable {
        override fun run() {
            Toast.makeText(
                trackDialogs.activity.applicationContext,
                "Semua episode terpilih sudah diunduh",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

}

// The stored watch history, newest first.
private val HistoryStore.history
    get() = getHistory()
