/*
 * Extracts streams for two host families chosen by type. Type 0 accepts URLs containing certain
 * host names in any case and pulls a video ID from the path, while type 1 matches other host paths
 * and passes the whole URL on. The helper holds a Regex for every type except 1, and a Gson
 * instance for type 1, so any cast of it must agree with type. Extraction runs on the IO
 * dispatcher and hands off to r_2 with type + 1.
 */
package app.extractor

import android.net.Uri
import androidx.lifecycle.r_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.Gson as JsonParser

class SiteExtractor(private val type: Int) : Extractor {
    // type: 0 = Dailymotion, 1 = OK.ru
    internal val helper: Any = if (type != 1) {
        Regex("^[kx][a-zA-Z0-9]+$")
    } else {
        JsonParser()
    }

    override fun matchesUrl(url: String): Boolean {
        return if (type == 0) {
            url.contains("dailymotion.com", true) || url.contains("dai.ly", true) || url.contains("tapmad", true)
        } else {
            url.contains("ok.ru/") || url.contains("odnoklassniki.ru/")
        }
    }

    override suspend fun extractStreams(url: String): ExtractorResult? = withContext(Dispatchers.IO) {
        val videoId = if (type == 0) extractVideoId(url) else url

        // A null or empty ID, or an empty URL for type 1, returns null before r_2 is called.
        if (videoId.isNullOrEmpty()) return@withContext null

        // The request and parsing for each host run in r_2 (index 1 Dailymotion, 2 OK.ru).
        @Suppress("UNCHECKED_CAST")
        (r_2(url, this@SiteExtractor, null, type + 1) as suspend CoroutineScope.() -> ExtractorResult?).invoke(this)
    }

    internal fun normalizeQuality(name: String): String {
        return when (name.uppercase()) {
            "MOBILE" -> "144p"
            "LOWEST" -> "240p"
            "LOW" -> "360p"
            "SD" -> "480p"
            "HD" -> "720p"
            "FULL" -> "1080p"
            "QUAD" -> "1440p"
            "ULTRA" -> "2160p"
            else -> name
        }
    }

    /**
     * Labels outside the table rank 0, below 144p, so names that normalizeQuality leaves unchanged
     * sort lowest.
     */
    internal fun parseQualityRank(q: String): Int {
        return when (q) { "144p" -> 1; "240p" -> 2; "360p" -> 3; "480p" -> 4; "720p" -> 5; "1080p" -> 6; "1440p" -> 7; "2160p" -> 8; else -> 0 }
    }

    internal fun extractVideoId(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            val path = uri.path ?: return null
            // For example, a path of /video/x7abc.mp4 yields x7abc, which passes because the regex
            // needs a leading k or x followed only by letters and digits.
            val id = when {
                path.contains("/video/") -> path.substringAfter("/video/").split("/")[0].split(".")[0]
                path.contains("/embed/video/") -> path.substringAfter("/embed/video/").split("/")[0].split(".")[0]
                uri.host?.contains("dai.ly") == true -> path.removePrefix("/").split("/")[0].split(".")[0]
                url.contains("video=") -> url.substringAfter("video=").split("&")[0]
                else -> path.substringAfterLast("/").split(".")[0]
            }
            if (id.isNotEmpty() && (helper as Regex).matches(id)) id else null
        } catch (e: Exception) { null }
    }

    /**
     * Labels that are not mapped fall back to id, the same as indonesia.
     */
    internal fun languageCode(label: String): String = when (label.lowercase()) {
        "indonesia" -> "id"
        "english" -> "en"
        "english (auto-generated)" -> "en"
        "french" -> "fr"
        "spanish" -> "es"
        else -> "id"
    }
}
