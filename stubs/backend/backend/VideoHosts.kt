// Stand-in for the video hosts the app's extractors call (Dailymotion, OK.ru, MEGA), which can't be had
// here. With -Dlordedex.videoHostsUrl=<baseUrl>hosts/ the app sends their requests to this server as
// hosts/<host>/<path> (LegacyServerTrust). Every answer is computed from the request and the catalogue's
// titles with "hosts"; an episode's id at a host is derived from its own id (hostId).
//   www.dailymotion.com  player/metadata/video/<id>: qualities.auto (HLS), subtitles, dmvk
//                        cdn/manifest/video/<id>/master.m3u8 (wants the dmvk, v1st and ts cookies) and the rest of the
//                        episode's HLS (media/hls), cdn/subtitles/<id>/id.vtt
//   ok.ru                videoembed/<id>: the embed page, its player options holding the videos by quality name
//   g.api.mega.co.nz     cs: the "g" command of a public handle (size, one mirror)
//   gfs1.userstorage.mega.co.nz  dl/<handle>/<a>-<b>: bytes a..b of the episode's MP4, AES-CTR encrypted with the link's key
package backend

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
private val base64Url = Base64.getUrlEncoder().withoutPadding()

/** The id of an episode at a host (dailymotion, okru, mega). */
fun hostId(episode: Episode, host: String): String {
    val digest = sha("$host:${episode.id}")
    return when (host) {
        "dailymotion" -> "x" + BigInteger(1, digest.copyOf(8)).toString(36)
        "okru" -> BigInteger(1, digest.copyOf(5)).toString()
        else -> base64Url.encodeToString(digest.copyOf(6))
    }
}

/** The 32-byte key of an episode's MEGA file, as its public link carries it (base64url). */
fun megaKey(episode: Episode): String = base64Url.encodeToString(sha("mega-key:${episode.id}"))

/** The link of an episode at a host, as the source endpoint names it; flv is this server's own stream. */
fun BackendServer.hostLink(episode: Episode, host: String): String = when (host) {
    "dailymotion" -> "https://www.dailymotion.com/video/${hostId(episode, host)}"
    "okru" -> "https://ok.ru/video/${hostId(episode, host)}"
    "mega" -> "https://mega.nz/file/${hostId(episode, host)}#${megaKey(episode)}"
    else -> "${baseUrl}media/flv/${episode.video.model}/${episode.id}.flv"
}

private fun BackendServer.hostEpisode(host: String, id: String?): Episode {
    if (host in refusedHosts) throw ApiError(403, "Video tidak tersedia.")
    return catalog.file.videos.filter { host in it.hosts.orEmpty() }.flatMap { it.episodes }.firstOrNull { hostId(it, host) == id }
        ?: throw ApiError(404, "Video tidak ditemukan.")
}

internal fun BackendServer.serveHosts(call: Call): Reply {
    val parts = call.path.split('/')
    val rest = parts.drop(2)
    return when (parts.getOrNull(1)) {
        "www.dailymotion.com" -> dailymotion(call, rest)
        "ok.ru" -> {
            if (rest.getOrNull(0) != "videoembed") throw ApiError(404, "Halaman tidak ditemukan.")
            val episode = hostEpisode("okru", rest.getOrNull(1))
            val media = "${baseUrl}media/vod/${episode.video.model}/${episode.id}"
            val videos = listOf("hd" to "720p", "low" to "360p").joinToString(",") { (name, quality) ->
                "{\\&quot;name\\&quot;:\\&quot;$name\\&quot;,\\&quot;url\\&quot;:\\&quot;$media/$quality.mp4?okid=${rest[1]}\\\\u0026q=$name\\&quot;}"
            }
            val page = "<html><body><div data-module=\"OKVideo\" data-options=\"{&quot;flashvars&quot;:{&quot;metadata&quot;:" +
                "&quot;{\\&quot;videos\\&quot;:[$videos]}&quot;}}\"></div></body></html>"
            Reply(200, page.toByteArray(), "text/html; charset=utf-8")
        }
        "g.api.mega.co.nz" -> {
            val command = com.google.gson.JsonParser.parseString(call.bodyText).asJsonArray.map { it.asJsonObject }.firstOrNull { it.get("a")?.asString == "g" }
            val handle = command?.get("p")?.asString
            val answer = runCatching { hostEpisode("mega", handle) }.map { episode ->
                mapOf("s" to megaFile(episode).size, "g" to "https://gfs1.userstorage.mega.co.nz/dl/$handle", "at" to "stand-in", "msd" to 0)
            }.getOrElse { -9 }
            json(200, listOf(0, answer))
        }
        "gfs1.userstorage.mega.co.nz" -> {
            val episode = hostEpisode("mega", rest.getOrNull(1))
            val range = Regex("(\\d+)-(\\d+)").matchEntire(rest.getOrNull(2).orEmpty()) ?: throw ApiError(400, "Rentang tidak valid.")
            val bytes = megaFile(episode)
            val start = range.groupValues[1].toInt()
            val end = minOf(range.groupValues[2].toInt(), bytes.size - 1)
            if (start > end) throw ApiError(416, "Rentang di luar berkas.")
            Reply(200, bytes.copyOfRange(start, end + 1), "application/octet-stream")
        }
        else -> throw ApiError(404, "Host tidak dikenal.")
    }
}

/** The episode's 720p MP4, encrypted as MEGA stores files: AES-128-CTR, key = words 0-3 xor 4-7, nonce = words 4-5. */
private fun BackendServer.megaFile(episode: Episode): ByteArray =
    cached("mega/${episode.id}") {
        val plain = serveMedia(Call("GET", "media/vod/${episode.video.model}/${episode.id}/720p.mp4", emptyMap(), emptyMap(), "")).bytes
        val raw = Base64.getUrlDecoder().decode(megaKey(episode))
        val key = ByteArray(16) { (raw[it].toInt() xor raw[it + 16].toInt()).toByte() }
        val iv = raw.copyOfRange(16, 24) + ByteArray(8)
        Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)
    }

private fun BackendServer.dailymotion(call: Call, rest: List<String>): Reply {
    val path = rest.joinToString("/")
    val id = Regex("(?:player/metadata/video|cdn/manifest/video|cdn/subtitles)/(x[0-9a-z]+)").find(path)?.groupValues?.get(1)
    val episode = hostEpisode("dailymotion", id)
    fun token(name: String) = base64Url.encodeToString(sha("$name:$id")).take(16)
    val cdn = "https://www.dailymotion.com/cdn"
    return when {
        path.startsWith("player/metadata/video/") -> json(200, mapOf("id" to id, "title" to episode.video.title, "dmvk" to token("dmvk"),
            "qualities" to mapOf("auto" to listOf(mapOf("type" to "application/x-mpegURL",
                "url" to "$cdn/manifest/video/$id/master.m3u8?sec=${token("sec")}&dmV1st=${token("v1st")}&dmTs=${token("ts")}"))),
            "subtitles" to mapOf("enable" to true, "data" to mapOf("id" to mapOf("label" to "Indonesia", "urls" to listOf("$cdn/subtitles/$id/id.vtt"))))))
        path.startsWith("cdn/subtitles/") -> {
            Reply(200, subtitleText(episode, vtt = true).toByteArray(), "text/vtt; charset=utf-8")
        }
        // The playlists and segments are the backend's own HLS of the episode (media/hls); the master wants the cookies.
        else -> {
            val file = path.removePrefix("cdn/manifest/video/$id/")
            val cookies = call.header("Cookie").orEmpty().split(';').map { it.trim() }
            if (file == "master.m3u8" && listOf("dmvk", "v1st", "ts").any { "$it=${token(it)}" !in cookies }) throw ApiError(403, "Cookie sesi tidak ada.")
            serveMedia(Call("GET", "media/hls/${episode.video.model}/${episode.id}/$file", emptyMap(), emptyMap(), ""))
        }
    }
}
