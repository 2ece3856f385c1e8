/*
 * Keeps the user's favorite videos as one Gson JSON array under a single SharedPreferences key.
 * Every method reads and parses the whole array, and each write serializes the full list back with
 * apply. Entries are matched by the pair of id and kategori. Episode counts are filled in on each
 * read but never written back by reading.
 */
package app.download

import android.content.Context
import com.lordedex.app.data.model.Video
import com.google.gson.Gson

class FavoritesStore(context: Context) {

    private val prefs = context.getSharedPreferences("user_favorites", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val favoritesKey = "favorite_videos"
    private val episodePattern = Regex("""(\d+)\s*(episode|episodes|ep)\b""", RegexOption.IGNORE_CASE)

    fun removeFavorites(videos: ArrayList<Video>) {
        val remaining = getFavorites().toMutableList()
        videos.forEach { incoming ->
            remaining.removeAll { it.id == incoming.id && it.kategori == incoming.kategori }
        }
        prefs.edit().putString(favoritesKey, gson.toJson(remaining)).apply()
    }

    /** Puts the video first in the favorites, replacing an entry with the same id and kategori. */
    fun addFavorite(video: Video) {
        val list = getFavorites().filterNot { it.id == video.id && it.kategori == video.kategori }.toMutableList()
        list.add(0, video)
        prefs.edit().putString(favoritesKey, gson.toJson(list)).apply()
    }

    fun getFavorites(): List<Video> {
        // A missing key or unparseable JSON both give an empty list, so the next write replaces
        // the stored value.
        val json = prefs.getString(favoritesKey, null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<Video>::class.java)?.map(::normalizeEpisodes) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun isFavorite(id: String, kategori: String): Boolean {
        return getFavorites().any { it.id == id && it.kategori == kategori }
    }

    // Falls back to the episode number written in the play count text
    fun normalizeEpisodes(video: Video): Video {
        // A positive episodeCount is kept. Otherwise the first number before episode, episodes or
        // ep in playCount is used, so " 12 Episodes" gives 12, and no match gives null.
        val normalized = video.episodeCount?.takeIf { it > 0 }
            ?: video.playCount
                ?.trim()
                ?.let { playCount -> episodePattern.find(playCount)?.groupValues?.getOrNull(1)?.toIntOrNull() }

        return if (normalized == video.episodeCount) video else video.copy(episodeCount = normalized)
    }

}
