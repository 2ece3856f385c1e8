/*
 * Turns a MEGA public link into a handle and key, asks the MEGA API for the file size and download
 * mirrors, and reads byte ranges from those mirrors. A caller parses the link with
 * parsePublicLink, gets a MegaTicket from resolveTicket, then calls readRange with an
 * end-exclusive range. Tickets stay in ticketCache for 45 seconds, keyed by cacheKey.
 * readSingleStreamRange writes the mirror that last worked back into that cache entry, so the next
 * cached ticket starts there. CloudRAID files are fetched as six parallel part requests on the
 * shared executor and put back together, rebuilding at most one missing part from XOR parity.
 */
package app.mega

import android.net.Uri
import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import app.playback.PlaybackCache

object MegaStreamResolver {
    private const val TAG = "MegaPlayback"
    private val megaHostRegex = Regex("(^|\\.)mega\\.(nz|co\\.nz)$")
    /**
     * Maps cacheKey(link) to the last resolved ticket with its expiry and a mutable preferred
     * mirror index; a concurrent map, so entries can be read and replaced from several threads.
     */
    internal val ticketCache = ConcurrentHashMap<String, CachedMegaTicket>()
    /**
     * Shared pool of six threads, one per CloudRAID part, used for the parallel part fetches in
     * readCloudRaidRange.
     */
    private val executor = Executors.newFixedThreadPool(6)

    fun isMegaUrl(url: String?): Boolean {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) {
            return false
        }
        // If parsing throws, falls back to a case-insensitive substring check for the two MEGA
        // domains.
        return runCatching {
            val host = Uri.parse(raw).host?.lowercase(Locale.ROOT).orEmpty()
            megaHostRegex.containsMatchIn(host)
        }.getOrDefault(raw.contains("mega.nz", ignoreCase = true) || raw.contains("mega.co.nz", ignoreCase = true))
    }

    /**
     * Accepts two link shapes on a MEGA host. The first is a fragment of the form #!handle!key.
     * The second is a path of file or embed followed by the handle, with the whole fragment as the
     * key, so a path /file/abc with fragment xyz gives handle abc and key xyz. Any other shape
     * throws IOException.
     */
    fun parsePublicLink(url: String): MegaPublicLink {
        val raw = url.trim()
        val uri = runCatching { Uri.parse(raw) }.getOrElse {
            throw IOException("Unsupported MEGA link")
        }
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (!megaHostRegex.containsMatchIn(host)) {
            throw IOException("Unsupported MEGA link")
        }

        val fragment = uri.fragment?.trim().orEmpty()
        if (fragment.startsWith("!")) {
            // limit = 2 keeps any further ! inside the key, so #!abc!x!y gives handle abc and key
            // x!y.
            val parts = fragment.substringAfter("!").split("!", limit = 2)
            if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                return MegaPublicLink(
                    originalUrl = raw,
                    handle = parts[0],
                    keyBase64Url = parts[1]
                )
            }
        }

        val segments = uri.pathSegments.filter { it.isNotBlank() }
        // Blank segments are dropped first, so a doubled slash does not shift where the handle is
        // found.
        if (segments.size >= 2 && segments[0].lowercase(Locale.ROOT) in setOf("embed", "file")) {
            val handle = segments[1]
            if (handle.isNotBlank() && fragment.isNotBlank()) {
                return MegaPublicLink(
                    originalUrl = raw,
                    handle = handle,
                    keyBase64Url = fragment
                )
            }
        }

        throw IOException("Unsupported MEGA link")
    }

    /**
     * Returns the cached ticket while its 45-second lifetime lasts, unless forceRefresh is set;
     * otherwise posts a batched API request and caches the result. forceRefresh skips only the
     * cache read, and the new ticket still replaces the entry.
     */
    fun resolveTicket(link: MegaPublicLink, forceRefresh: Boolean): MegaTicket {
        val cacheKey = cacheKey(link)
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            ticketCache[cacheKey]
                ?.takeIf { it.expiresAtMs > now }
                ?.let { cached ->
                    return cached.ticket.copy(activeMirrorIndex = cached.activeMirrorIndex)
                }
        }

        // Two commands are sent in one JSON array, and the reply is an array in the same order, so
        // the file details come back at index 1.
        val payload = JSONArray()
            .put(JSONObject().put("a", "pra").put("rs", JSONObject()).put("ph", link.handle))
            .put(
                JSONObject()
                    .put("a", "g")
                    .put("v", 2)
                    .put("g", 1)
                    .put("ssl", 1)
                    .put("p", link.handle)
            )

        val request = Request.Builder()
            .url("https://g.api.mega.co.nz/cs?id=123456789&v=3&lang=id&wcv=6.31.0&domain=meganz")
            .post(payload.toString().toRequestBody("text/plain;charset=UTF-8".toMediaType()))
            .header("Content-Type", "text/plain;charset=UTF-8")
            .header("Origin", "https://mega.nz")
            .header("Referer", "https://mega.nz/")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            .build()

        // use closes the response on every exit path, including the throws below.
        PlaybackCache.getHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Failed to resolve MEGA playback ticket")
            }
            val json = runCatching { JSONArray(response.body?.string().orEmpty()) }
                .getOrElse { throw IOException("Failed to resolve MEGA playback ticket") }
            // A missing second element, or a size that is absent or not positive, is treated as a
            // failed resolve.
            val payloadObj = json.optJSONObject(1) ?: throw IOException("Failed to resolve MEGA playback ticket")
            val size = payloadObj.optLong("s", -1L)
            if (size <= 0L) {
                throw IOException("Failed to resolve MEGA playback ticket")
            }

            val mirrors = mutableListOf<String>()
            // The mirror field may be a single URL string or an array of URLs; blank entries are
            // skipped, and an empty result throws.
            val mirrorValue = payloadObj.opt("g")
            if (mirrorValue is JSONArray) {
                for (i in 0 until mirrorValue.length()) {
                    val url = mirrorValue.optString(i)
                    if (url.isNotBlank()) {
                        mirrors += url
                    }
                }
            } else if (mirrorValue is String && mirrorValue.isNotBlank()) {
                mirrors += mirrorValue
            }
            if (mirrors.isEmpty()) {
                throw IOException("Failed to resolve MEGA playback ticket")
            }

            // CloudRAID needs more than one mirror plus either msd equal to 1 or at least six
            // mirrors; with exactly one mirror the file is always read as a single stream.
            val ticket = MegaTicket(
                size = size,
                mirrors = mirrors,
                at = payloadObj.optString("at").ifBlank { null },
                fa = payloadObj.optString("fa").ifBlank { null },
                fh = payloadObj.optString("fh").ifBlank { null },
                isCloudRaid = mirrors.size > 1 && (payloadObj.optInt("msd", 0) == 1 || mirrors.size >= 6)
            )
            // The entry expires 45 seconds after the time read before the request was sent, not
            // after the response arrived.
            ticketCache[cacheKey] = CachedMegaTicket(
                ticket = ticket,
                expiresAtMs = now + 45_000L
            )
            return ticket
        }
    }

    /**
     * end is exclusive, since fetchMirror requests start through end - 1. CloudRAID reads use only
     * the first six mirrors and return the 80-byte aligned range rather than exactly start to end.
     */
    fun readRange(link: MegaPublicLink, ticket: MegaTicket, start: Long, end: Long): ByteArray {
        return if (ticket.isCloudRaid) {
            readCloudRaidRange(ticket.mirrors.take(6), ticket.size, start, end)
        } else {
            readSingleStreamRange(link, ticket, start, end)
        }
    }

    private fun readSingleStreamRange(link: MegaPublicLink, ticket: MegaTicket, start: Long, end: Long): ByteArray {
        val cacheKey = cacheKey(link)
        val mirrors = ticket.mirrors
        if (mirrors.isEmpty()) {
            throw IOException("MEGA mirrors unavailable")
        }
        // Tries each mirror at most once, starting from the preferred index and wrapping; with
        // three mirrors and preferred index 2 the order is 2, 0, 1. coerceIn keeps an out-of-range
        // stored index usable.
        val preferredIndex = ticket.activeMirrorIndex.coerceIn(0, mirrors.lastIndex)
        var lastError: IOException? = null
        mirrors.indices.forEach { offset ->
            val mirrorIndex = (preferredIndex + offset) % mirrors.size
            val mirror = mirrors[mirrorIndex]
            runCatching { fetchMirror(mirror, start, end) }
                .onSuccess { bytes ->
                    if (bytes.isNotEmpty()) {
                        // Records the working mirror in the cache entry, if one exists, so later
                        // cached tickets start from it.
                        ticketCache[cacheKey]?.activeMirrorIndex = mirrorIndex
                        return bytes
                    }
                }
                .onFailure { error ->
                    if (error is IOException) {
                        Log.w(TAG, "Single mirror fetch failed for $mirrorIndex: ${error.message}")
                        lastError = error
                    } else {
                        throw error
                    }
                }
        }
        // After every mirror fails, rethrows the last IOException seen.
        throw lastError ?: IOException("MEGA mirrors unavailable")
    }

    // CloudRAID stripes the file in 80-byte rows: 16 bytes for each of the five data parts (1..5),
    // with part 0 holding the XOR parity of each row. The returned bytes cover the 80-byte aligned range.
    private fun readCloudRaidRange(mirrors: List<String>, size: Long, start: Long, end: Long): ByteArray {
        if (mirrors.size < 6) {
            throw IOException("MEGA CloudRAID unavailable")
        }
        // Example: start 100, end 200, size 200. alignedStart is 80 and endRemainder is 40, so end
        // rounds up to 240 and is capped at size, giving alignedEnd 200. Each 80-byte row puts 16
        // bytes in every part, so partStart is 80 / 5 = 16.
        val alignedStart = start - start % 80L
        val endRemainder = end % 80L
        val alignedEnd = minOf(size, if (endRemainder != 0L) end + (80L - endRemainder) else end)
        val partStart = alignedStart / 5L
        // Each part ends at 16 bytes per full row plus its share of the last partial row. In the
        // example, tail is 40 and the full rows give 32. Parts 0, 1 and 2 get 16 more and end at
        // 48, part 3 gets 8 and ends at 40, and parts 4 and 5 get nothing and end at 32. Part 0's
        // share matches part 1's.
        val partOffsets = LongArray(6) { part ->
            val tail = alignedEnd % 80L
            val adjustment = minOf(16L, maxOf(0L, tail - 16L * (part - (if (part == 0) 0 else 1))))
            (alignedEnd - tail) / 5L + adjustment
        }

        val futures = (0 until 6).map { mirrorIndex ->
            val partEnd = partOffsets[mirrorIndex]
            // A part with nothing in range gets no request and is treated as an empty chunk below.
            if (partStart >= partEnd) {
                null
            } else {
                executor.submit(CloudRaidPartFetcher(mirrors, mirrorIndex, partStart, partEnd))
            }
        }

        val chunkCache = Array(6) { ByteArray(0) }
        val chunkErrors = arrayOfNulls<IOException>(6)
        val failedMirrorIndices = mutableListOf<Int>()

        repeat(6) { index ->
            val partLength = (partOffsets[index] - partStart).coerceAtLeast(0L).toInt()
            if (partLength == 0) {
                chunkCache[index] = ByteArray(0)
                return@repeat
            }
            // get blocks until that part's fetch finishes.
            val result = futures[index]?.get()
            var bytes = result?.data
            var error = result?.error
            // A missing or wrong-length result is retried once on this thread; a retry that
            // succeeds with the wrong length still counts as failed, with no error recorded.
            if (bytes == null || bytes.size != partLength) {
                // Retry the part once on the calling thread.
                val retry = runCatching { fetchMirror(mirrors[index], partStart, partOffsets[index]) }
                val retryError = retry.exceptionOrNull()
                if (retryError == null) {
                    bytes = retry.getOrNull()
                    error = null
                } else {
                    error = retryError as? IOException ?: IOException("MEGA CloudRAID unavailable", retryError)
                }
            }
            if (bytes != null && bytes.size == partLength) {
                chunkCache[index] = bytes
            } else {
                chunkErrors[index] = error
                failedMirrorIndices += index
            }
        }

        // One failed part can be rebuilt from the others, so only two or more failures abort. In
        // that case a 401, 403 or 410 from any failed part is thrown in preference to the generic
        // error.
        if (failedMirrorIndices.size > 1) {
            val hardAuthError = failedMirrorIndices.asSequence()
                .mapNotNull { chunkErrors[it] }
                .firstOrNull { it is MegaHttpException && it.httpStatus in setOf(401, 403, 410) }
            throw hardAuthError ?: IOException("MEGA CloudRAID unavailable")
        }

        val resultLength = (alignedEnd - alignedStart).toInt()
        val result = ByteArray(resultLength)
        var groupOffset = 0L
        var outputOffset = 0
        while (groupOffset < resultLength) {
            // rowIndex is the offset inside each part's chunk for this 80-byte group; the group at
            // result offset 160 reads bytes 32 to 47 of each part.
            val rowIndex = ((groupOffset / 80L) * 16L).toInt()
            for (mirrorIndex in 1..5) {
                val laneStart = (mirrorIndex - 1).toLong() * 16L + groupOffset
                // The last group may be partial, so lanes past the end are skipped and the final
                // lane may be shorter than 16 bytes.
                if (laneStart >= resultLength) break
                val laneLength = minOf(16L, resultLength - laneStart).toInt()
                val primaryChunk = chunkCache[mirrorIndex]
                // A part is used directly when its chunk covers this lane; otherwise the lane is
                // rebuilt from parity.
                val sourceBytes = if (primaryChunk.size >= rowIndex + laneLength) {
                    primaryChunk.copyOfRange(rowIndex, rowIndex + laneLength)
                } else {
                    val parityChunk = chunkCache[0]
                    if (parityChunk.size < rowIndex + laneLength) {
                        throw IOException("MEGA CloudRAID unavailable")
                    }
                    // Each byte is the parity byte XORed with the same byte of the other four data
                    // parts; a part whose chunk is too short adds nothing to that byte.
                    ByteArray(laneLength) { laneIndex ->
                        val mergedIndex = rowIndex + laneIndex
                        var value = parityChunk[mergedIndex].toInt() and 0xFF
                        for (otherMirrorIndex in 1..5) {
                            if (otherMirrorIndex == mirrorIndex) continue
                            val otherChunk = chunkCache[otherMirrorIndex]
                            if (otherChunk.size > mergedIndex) {
                                value = value xor (otherChunk[mergedIndex].toInt() and 0xFF)
                            }
                        }
                        value.toByte()
                    }
                }
                // outputOffset advances by the same lengths as laneStart, so lanes land in order
                // across rows.
                sourceBytes.copyInto(result, outputOffset)
                outputOffset += laneLength
            }
            groupOffset += 80L
        }
        return result
    }

    /**
     * Sends an HTTP GET to the mirror path plus /start-(end - 1), so end is exclusive: start 0 and
     * end 16 request /0-15. A non-success status throws MegaHttpException with the status code,
     * which readCloudRaidRange checks for 401, 403 and 410.
     */
    fun fetchMirror(mirror: String, start: Long, end: Long): ByteArray {
        val request = Request.Builder()
            .url(mirror.trimEnd('/') + "/" + start + "-" + (end - 1L))
            .get()
            .header("Accept", "*/*")
            .header("Origin", "https://mega.nz")
            .header("Referer", "https://mega.nz/")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            .build()

        PlaybackCache.getHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw MegaHttpException(response.code, "MEGA mirrors unavailable (${response.code})")
            }
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // An empty body for a non-empty range is a failure; an empty range may return empty
            // bytes.
            if (bytes.isEmpty() && end > start) {
                throw IOException("MEGA mirrors unavailable")
            }
            return bytes
        }
    }

    // Writes value as four big-endian bytes starting at offset.
    fun writeIntBigEndian(value: Int, offset: Int, bytes: ByteArray) {
        bytes[offset] = (value ushr 24).toByte()
        bytes[offset + 1] = (value ushr 16).toByte()
        bytes[offset + 2] = (value ushr 8).toByte()
        bytes[offset + 3] = value.toByte()
    }

    /**
     * The key is part of the cache key, so the same handle with a different key gets its own
     * ticket entry.
     */
    fun cacheKey(link: MegaPublicLink): String = link.handle + "|" + link.keyBase64Url
}
