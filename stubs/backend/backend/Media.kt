// Stand-in for the app's backend, used by the start command and the tests: the media it streams,
// made on request. Covers are solid-colour PNGs, subtitles SRT, and videos small H.264 MP4 files
// (I_PCM key frames every 10 s, skipped P frames between, 5 fps, at most 60 s long whatever the
// catalogue's duration) with two audio tracks, English and Korean, of 1 s of silence (Robolectric's
// AudioTrack takes audio as fast as it is written, so a longer track would run the player's clock to
// its end at once); titles of format "hls" are served as an HLS playlist with a variant per quality
// (fragmented MP4, video only). Served with byte ranges (players and downloads ask for them), no token.
//   media/cover/<model>/<key>.png   media/(vod|live)/<model>/<episode>/(720p|360p).mp4   media/sub/<model>/<episode>.srt
//   media/hls/<model>/<episode>/(master|720p|360p).m3u8   media/hls/<model>/<episode>/(720p|360p).mp4
//   media/flv/<model>/<episode>.flv (the same video as an FLV stream)
package backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

private const val FPS = 5
private const val GOP = 10 * FPS

internal fun BackendServer.serveMedia(call: Call): Reply {
    if (call.method != "GET") throw ApiError(405, "Hanya GET.")
    val parts = call.path.split('/')
    fun video(model: String?, key: String?) =
        catalog.file.videos.firstOrNull { it.model == model && it.key == key } ?: throw ApiError(404, "Media tidak ditemukan.")
    fun episode(model: String?, id: String?) =
        catalog.file.videos.filter { it.model == model }.flatMap { it.episodes }.firstOrNull { it.id == id }
            ?: throw ApiError(404, "Media tidak ditemukan.")
    return when (parts.getOrNull(1)) {
        "cover" -> {
            val video = video(parts.getOrNull(2), parts.getOrNull(3)?.removeSuffix(".png"))
            val colour = video.key.hashCode() and 0x7F7F7F or 0x303030
            Reply(200, cached(call.path) { if (video.isLive) png(96, 54, colour) else png(54, 80, colour) }, "image/png")
        }
        "vod", "live", "hls" -> {
            val episode = episode(parts.getOrNull(2), parts.getOrNull(3))
            if (episode.video.isLive != (parts[1] == "live")) throw ApiError(404, "Media tidak ditemukan.")
            val seconds = if (episode.video.isLive) 60 else episode.video.duration.coerceIn(1, 60).toInt()
            if (parts[1] == "hls" && parts.getOrNull(4)?.endsWith(".m3u8") == true) {
                return ranged(call, hlsPlaylist(parts[4], seconds).toByteArray(), "application/vnd.apple.mpegurl")
            }
            val size = when (parts.getOrNull(4)) {
                "720p.mp4" -> 6 to 4
                "360p.mp4" -> 3 to 2
                else -> throw ApiError(404, "Kualitas tidak dikenal.")
            }
            ranged(call, cached(call.path) { mp4(episode.id.hashCode(), size.first, size.second, seconds, parts[1] == "hls") }, "video/mp4")
        }
        "flv" -> {
            val episode = episode(parts.getOrNull(2), parts.getOrNull(3)?.removeSuffix(".flv"))
            ranged(call, cached(call.path) { flv(episode.id.hashCode(), episode.video.duration.coerceIn(1, 60).toInt()) }, "video/x-flv")
        }
        "sub" -> {
            val episode = episode(parts.getOrNull(2), parts.getOrNull(3)?.removeSuffix(".srt"))
            ranged(call, subtitleText(episode, vtt = false).toByteArray(), "application/x-subrip; charset=utf-8")
        }
        else -> throw ApiError(404, "Media tidak ditemukan.")
    }
}

/**
 * HLS playlists: master.m3u8 lists a variant per quality (RESOLUTION names the quality; the picture is the MP4's small
 * one), and <quality>.m3u8 has that quality's fragmented MP4 as its one segment.
 */
private fun hlsPlaylist(name: String, seconds: Int): String = when (name) {
    "master.m3u8" -> "#EXTM3U\n" + listOf(720, 360).joinToString("") {
        "#EXT-X-STREAM-INF:BANDWIDTH=${it * 1000},RESOLUTION=${it * 16 / 9}x$it,CODECS=\"avc1.42C00A\"\n${it}p.m3u8\n"
    }
    "720p.m3u8", "360p.m3u8" ->
        "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:$seconds.0,\n${name.removeSuffix(".m3u8")}.mp4\n#EXT-X-ENDLIST\n"
    else -> throw ApiError(404, "Kualitas tidak dikenal.")
}

/** Media made once per key (a path) and kept while the server runs. */
internal fun BackendServer.cached(key: String, make: () -> ByteArray) = synchronized(mediaCache) { mediaCache.getOrPut(key, make) }

/** The cues of an episode's subtitle, one every 5 s, as SRT or (vtt) WebVTT. */
internal fun subtitleText(episode: Episode, vtt: Boolean): String {
    val seconds = episode.video.duration.coerceIn(1, 60).toInt()
    return (if (vtt) "WEBVTT\n\n" else "") + (0 until (seconds + 4) / 5).joinToString("") { i ->
        fun t(s: Int) = "00:%02d:%02d%s000".format(s / 60, s % 60, if (vtt) "." else ",")
        (if (vtt) "" else "${i + 1}\n") + "${t(i * 5)} --> ${t(minOf(i * 5 + 4, seconds))}\n${episode.video.title} - Episode ${episode.number} (${i + 1})\n\n"
    }
}

/** A whole body, or the part a "Range: bytes=a-b" header asks for (206), or 416 for a range past the end. */
private fun ranged(call: Call, bytes: ByteArray, type: String): Reply {
    val headers = mapOf("Accept-Ranges" to "bytes")
    val match = call.header("Range")?.trim()?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it) } ?: return Reply(200, bytes, type, headers)
    val (from, to) = match.destructured
    val last = bytes.size - 1
    val start = if (from.isEmpty()) maxOf(0, bytes.size - (to.toIntOrNull() ?: 0)) else from.toIntOrNull() ?: Int.MAX_VALUE
    val end = if (from.isEmpty() || to.isEmpty()) last else minOf(to.toIntOrNull() ?: last, last)
    if (start > end) return Reply(416, ByteArray(0), type, headers + ("Content-Range" to "bytes */${bytes.size}"))
    return Reply(206, bytes.copyOfRange(start, end + 1), type, headers + ("Content-Range" to "bytes $start-$end/${bytes.size}"))
}

private fun png(width: Int, height: Int, rgb: Int): ByteArray {
    val raw = ByteArrayOutputStream()
    repeat(height) {
        raw.write(0)
        repeat(width) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
    }
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val typed = type.toByteArray() + data
        out.write(ints(data.size))
        out.write(typed)
        out.write(ints(CRC32().apply { update(typed) }.value.toInt()))
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** Bit writer for H.264 RBSPs: u(n), ue(v), se(v), alignment and trailing bits. */
private class Bits {
    private val out = ByteArrayOutputStream()
    private var current = 0
    private var count = 0

    fun u(n: Int, value: Int) {
        for (i in n - 1 downTo 0) {
            current = current shl 1 or (value shr i and 1)
            if (++count == 8) { out.write(current); current = 0; count = 0 }
        }
    }

    fun ue(value: Int) {
        val length = 32 - Integer.numberOfLeadingZeros(value + 1)
        u(length - 1, 0)
        u(length, value + 1)
    }

    fun se(value: Int) = ue(if (value <= 0) -2 * value else 2 * value - 1)
    fun align() { while (count != 0) u(1, 0) }
    fun trailing(): ByteArray { u(1, 1); align(); return out.toByteArray() }
}

/** A NAL unit: header byte, then the RBSP with emulation-prevention bytes. */
private fun nal(header: Int, rbsp: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(header)
    var zeros = 0
    for (b in rbsp) {
        val v = b.toInt() and 255
        if (zeros == 2 && v <= 3) { out.write(3); zeros = 0 }
        out.write(v)
        zeros = if (v == 0) zeros + 1 else 0
    }
    return out.toByteArray()
}

private fun ints(vararg values: Int): ByteArray = ByteBuffer.allocate(values.size * 4).apply { values.forEach { putInt(it) } }.array()
private fun shorts(vararg values: Int): ByteArray = ByteBuffer.allocate(values.size * 2).apply { values.forEach { putShort(it.toShort()) } }.array()
private fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, ints(flags), *parts)
private fun box(type: String, vararg parts: ByteArray): ByteArray {
    val body = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
    return ints(8 + body.size) + type.toByteArray() + body
}

/** The video and (not fragmented) the two audio tracks, 8 kHz mono PCM; fragmented: one fragment of the video, for HLS. */
private fun mp4(seed: Int, widthMbs: Int, heightMbs: Int, seconds: Int, fragmented: Boolean = false): ByteArray {
    val width = widthMbs * 16
    val height = heightMbs * 16
    val (sps, pps, samples) = h264(seed, widthMbs, heightMbs, seconds)
    val durationMs = seconds * 1000
    val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    val rate = 8000
    val languages = if (fragmented) emptyList() else listOf("eng", "kor")
    val data = ByteArrayOutputStream().apply { samples.forEach { write(ints(it.size)); write(it) } }.toByteArray()
    fun sound(id: Int, language: String, offset: Int) = box("trak",
        full("tkhd", 3, ints(0, 0, id, 0, 1000, 0, 0), shorts(0, 1, 0x100, 0), matrix, ints(0, 0)),
        box("mdia",
            full("mdhd", 0, ints(0, 0, rate, rate), shorts(language.fold(0) { code, c -> code shl 5 or (c.code - 0x60) }, 0)),
            full("hdlr", 0, ints(0), "soun".toByteArray(), ints(0, 0, 0), "SoundHandler\u0000".toByteArray()),
            box("minf",
                full("smhd", 0, shorts(0, 0)),
                box("dinf", full("dref", 0, ints(1), full("url ", 1))),
                box("stbl",
                    full("stsd", 0, ints(1), box("sowt", ByteArray(6), shorts(1), ints(0, 0), shorts(1, 16, 0, 0), ints(rate shl 16))),
                    full("stts", 0, ints(1, rate, 1)),
                    full("stsc", 0, ints(1, 1, rate, 1)),
                    full("stsz", 0, ints(2, rate)),
                    full("stco", 0, ints(1, offset))))))
    fun moov(dataOffset: Int) = box("moov",
        full("mvhd", 0, ints(0, 0, 1000, durationMs, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2 + languages.size)),
        box("trak",
            full("tkhd", 3, ints(0, 0, 1, 0, durationMs, 0, 0), shorts(0, 0, 0, 0), matrix, ints(width shl 16, height shl 16)),
            box("mdia",
                full("mdhd", 0, ints(0, 0, 1000, durationMs), shorts(0x55C4, 0)),
                full("hdlr", 0, ints(0), "vide".toByteArray(), ints(0, 0, 0), "VideoHandler\u0000".toByteArray()),
                box("minf",
                    full("vmhd", 1, shorts(0, 0, 0, 0)),
                    box("dinf", full("dref", 0, ints(1), full("url ", 1))),
                    box("stbl",
                        full("stsd", 0, ints(1), box("avc1", ByteArray(6), shorts(1, 0, 0), ints(0, 0, 0), shorts(width, height),
                            ints(0x480000, 0x480000, 0), shorts(1), ByteArray(32), shorts(0x18, 0xFFFF), box("avcC", avcConfig(sps, pps)))),
                        full("stts", 0, ints(1, samples.size, 1000 / FPS)),
                        full("stss", 0, ints((samples.size + GOP - 1) / GOP, *IntArray((samples.size + GOP - 1) / GOP) { it * GOP + 1 })),
                        full("stsc", 0, ints(1, 1, samples.size, 1)),
                        full("stsz", 0, ints(0, samples.size, *IntArray(samples.size) { samples[it].size + 4 })),
                        full("stco", 0, ints(1, dataOffset)))))),
        *languages.mapIndexed { i, language -> sound(i + 2, language, dataOffset + data.size + i * rate * 2) }.toTypedArray(),
        *if (fragmented) arrayOf(box("mvex", full("trex", 0, ints(1, 1, 0, 0, 0x10000)))) else emptyArray())
    val ftyp = box("ftyp", "isom".toByteArray(), ints(512), "isomiso2avc1mp41".toByteArray())
    if (fragmented) {
        // One fragment: its run gives the sizes and flags (key frames sync) of the samples; the moov's sample table goes unused.
        fun moof(dataOffset: Int) = box("moof", full("mfhd", 0, ints(1)), box("traf", full("tfhd", 0x020000, ints(1)), full("tfdt", 0, ints(0)),
            full("trun", 0x701, ints(samples.size, dataOffset), *samples.mapIndexed { i, s -> ints(1000 / FPS, s.size + 4, if (i % GOP == 0) 0 else 0x10000) }.toTypedArray())))
        return ftyp + moov(0) + moof(moof(0).size + 8) + box("mdat", data)
    }
    val offset = ftyp.size + moov(0).size + 8
    return ftyp + moov(offset) + box("mdat", data, ByteArray(languages.size * rate * 2))
}

/** The AVCDecoderConfigurationRecord of an SPS and a PPS (baseline, level 1), as MP4's avcC and FLV's sequence header carry it. */
private fun avcConfig(sps: ByteArray, pps: ByteArray) =
    byteArrayOf(1, 66, 0xC0.toByte(), 10, 0xFF.toByte(), 0xE1.toByte()) + shorts(sps.size) + sps + byteArrayOf(1) + shorts(pps.size) + pps

/** SPS, PPS and the frames (NAL units) of a video: I_PCM key frames every 10 s, skipped P frames between, 5 fps. */
internal fun h264(seed: Int, widthMbs: Int, heightMbs: Int, seconds: Int): Triple<ByteArray, ByteArray, List<ByteArray>> {
    // Baseline profile, level 1, POC type 2, one reference frame, no cropping or VUI.
    val sps = nal(0x67, Bits().apply {
        u(8, 66); u(8, 0xC0); u(8, 10); ue(0); ue(0); ue(2); ue(1); u(1, 0); ue(widthMbs - 1); ue(heightMbs - 1); u(1, 1); u(1, 1); u(1, 0); u(1, 0)
    }.trailing())
    val pps = nal(0x68, Bits().apply {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 0); u(1, 0); u(1, 0)
    }.trailing())
    val samples = (0 until seconds * FPS).map { frame ->
        val key = frame / GOP
        if (frame % GOP == 0) {
            nal(0x65, Bits().apply {
                ue(0); ue(7); ue(0); u(4, 0); ue(key % 2); u(1, 0); u(1, 0); se(0)
                for (mb in 0 until widthMbs * heightMbs) {
                    ue(25) // I_PCM
                    align()
                    for (y in 0 until 16) for (x in 0 until 16) u(8, 24 + ((seed and 127) + key * 37 + (mb % widthMbs * 16 + x) * 2 + y) % 200)
                    repeat(64) { u(8, 64 + (seed shr 8 and 127)) }
                    repeat(64) { u(8, 64 + (seed shr 16 and 127)) }
                }
            }.trailing())
        } else {
            nal(0x41, Bits().apply { ue(0); ue(5); ue(0); u(4, frame % GOP % 16); u(1, 0); u(1, 0); u(1, 0); se(0); ue(widthMbs * heightMbs) }.trailing())
        }
    }
    return Triple(sps, pps, samples)
}

/** An FLV file of H.264 video only: the AVC sequence header, then one tag a frame (length-prefixed NAL units). */
private fun flv(seed: Int, seconds: Int): ByteArray {
    val (sps, pps, samples) = h264(seed, 6, 4, seconds)
    val out = ByteArrayOutputStream()
    out.write("FLV".toByteArray() + byteArrayOf(1, 1) + ints(9, 0))
    fun tag(timeMs: Int, data: ByteArray) {
        out.write(ints(0x09000000 or data.size))
        out.write(ints(timeMs shl 8 or (timeMs ushr 24)))
        out.write(byteArrayOf(0, 0, 0))
        out.write(data)
        out.write(ints(11 + data.size))
    }
    tag(0, byteArrayOf(0x17, 0, 0, 0, 0) + avcConfig(sps, pps))
    samples.forEachIndexed { i, nal -> tag(i * 1000 / FPS, byteArrayOf(if (i % GOP == 0) 0x17 else 0x27, 1, 0, 0, 0) + ints(nal.size) + nal) }
    return out.toByteArray()
}
