/*
 * Keeps the watch history newest first as a Gson JSON array in SharedPreferences, matching entries
 * by id and kategori. Each read passes entries through normalizeSource, and addToHistory
 * normalizes a video before storing it.
 */
package app.download

import android.content.Context
import com.lordedex.app.data.model.Video
import com.google.gson.Gson

class HistoryStore(context: Context) {

    private val prefs = context.getSharedPreferences("user_history", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val historyKey = "watched_videos"

    fun getHistory(): List<Video> {
        val json = prefs.getString(historyKey, null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<Video>::class.java)?.map(::normalizeSource) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Removes every stored entry that shares id and kategori with any given video, then saves the
     * rest. None of the incoming videos is added.
     */
    fun replaceHistory(videos: ArrayList<Video>) {
        val merged = ArrayList<Video>()
        merged.addAll(getHistory())
        videos.forEach { incoming ->
            merged.removeAll { it.id == incoming.id && it.kategori == incoming.kategori }
        }
        prefs.edit().putString(historyKey, gson.toJson(merged)).apply()
    }

    fun addToHistory(video: Video) {
        val list = ArrayList<Video>(getHistory())
        val normalizedVideo = normalizeSource(video)
        // Hapus duplikasi berdasarkan id dan kategori
        list.removeAll { it.id == normalizedVideo.id && it.kategori == normalizedVideo.kategori }
        // Tambahkan di paling atas
        list.add(0, normalizedVideo)
        // Batasi jadi 50 item terakhir
        if (list.size > 50) {
            // Only one entry is dropped here. With 50 stored and a new video, the list reaches 51
            // and the oldest goes; re-adding an already stored video keeps the size at 50.
            list.removeAt(list.lastIndex)
        }
        val json = gson.toJson(list)
        prefs.edit().putString(historyKey, json).apply()
    }


    companion object {
        /**
         * Uses the trimmed source if it is non-empty. Otherwise it uses the trimmed kategori,
         * unless that is empty or "Legacy" in any case, in which case the result is null. A source
         * of " X " becomes "X" and so yields a copy.
         */
        fun normalizeSource(video: Video): Video {
            val normalizedSource = video.source
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: video.kategori
                    .trim()
                    .takeIf { it.isNotEmpty() && !it.equals("Legacy", ignoreCase = true) }

            return if (normalizedSource == video.source) video else video.copy(source = normalizedSource)
        }
    }
}
