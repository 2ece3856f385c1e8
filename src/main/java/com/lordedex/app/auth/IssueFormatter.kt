/*
 * Turns one input value into a display string, a rank or a side effect, based on a numeric kind
 * fixed when the object is built. Each call to invoke casts its argument to the type that kind
 * expects and then reads fields, formats text, ranks a video track's decoder support or calls the
 * download manager. Several kinds share the same code, such as 0 and 12, 1 and 13, and 2, 14 and
 * 17. Kind 8 shares decoder results through the process-wide cache in Registry, so each MIME
 * type's codec list is scanned at most once per cache entry.
 */
package com.lordedex.app.auth

import android.media.MediaCodecList
import android.os.Build
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import app.auth.DetectedApp
import app.auth.Finding
import app.auth.ProtectionIssue
import h6.DownloadManager
import com.lordedex.app.data.repository.DownloadItem
import app.player2.DecoderCapability
import app.player2.Registry
import app.player2.VideoTrackCandidate
import com.lordedex.app.ui.player.PlayerActivity
import kotlin.comparisons.compareValues as compare
import java.util.Locale

/**
 * Passing a value of the wrong type for the chosen kind throws ClassCastException.
 */
class IssueFormatter(val kind: Int) : (Any?) -> Any? {

    // The activity is accepted but not used.
    constructor(activity: PlayerActivity, kind: Int) : this(kind)

    override fun invoke(obj: Any?): Any? = when (kind) {
        0 -> {
            val value = obj as String
            "• ".plus(value)
        }
        1 -> when (val unused = obj as ProtectionIssue) {
            else -> unused.message
        }
        2 -> {
            val finding = obj as Finding
            "${finding.code}:${finding.evidence}"
        }
        3 -> when (val unused = obj as DetectedApp) {
            else -> unused.packageName
        }
        // Blank input maps to the placeholder, so "  " gives "unknown" and " a " gives "a".
        4 -> (obj as String).trim().ifEmpty { "unknown" }
        5 -> when (val unused = obj as DownloadItem) {
            else -> unused.bookId
        }
        6 -> when (val unused = obj as DownloadItem) {
            else -> unused.chapterNum
        }
        7 -> {
            // Both key and value must be Strings; any other type or a null throws during the cast.
            val entry = obj as Map.Entry<Any?, Any?>
            "${entry.key as String}=${entry.value as String}"
        }
        8 -> {
            val track = obj as VideoTrackCandidate
            val mime = track.format.mimeType
            val codecs = track.format.codecs
            // A null MIME type becomes empty, so the codecs string is used instead.
            val lowerMime = mime?.lowercase(Locale.ROOT) ?: ""
            // The MIME type wins; the codecs string is only consulted when it is blank.
            val candidateMime = if (!lowerMime.isBlank()) {
                // Known types come back in lower case, so "VIDEO/AVC" becomes "video/avc", while
                // an unknown type such as "Video/MP4V-ES" keeps its original spelling.
                when (lowerMime) {
                    "video/hevc", "video/x-vnd.on2.vp9", "video/av01", "video/avc" -> lowerMime
                    else -> mime
                }
            } else {
                (codecs?.lowercase(Locale.ROOT) ?: "").let {
                    // Checks run in order and the first match wins, so "avc1.64001F" gives
                    // "video/avc" and "hvc1.1.6.L93" gives "video/hevc".
                    when {
                        it.contains("avc1") || it.contains("avc3") || it.contains("h264") -> "video/avc"
                        it.contains("hev1") || it.contains("hvc1") || it.contains("h265") || it.contains("hevc") -> "video/hevc"
                        it.contains("vp09") || it.contains("vp9") -> "video/x-vnd.on2.vp9"
                        it.contains("av01") || it.contains("av1") -> "video/av01"
                        else -> null
                    }
                }
            }
            // With no recognisable type the track ranks worst without querying the codec list.
            if (candidateMime == null) {
                2
            } else {
                val cache = Registry.decoderCapabilities
                val capability = cache[candidateMime] ?: run {
                    // If listing codecs fails, the empty list yields a capability with no
                    // decoders, which is then cached, so later calls also rank 2.
                    val codecInfos = runCatching {
                        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.toList()
                    }.getOrElse { emptyList() }
                    var hasHardwareDecoder = false
                    var hasAnyDecoder = false
                    for (info in codecInfos) {
                        if (info.isEncoder) {
                            continue
                        }
                        val supportedTypes = runCatching {
                            info.supportedTypes.map { it.lowercase(Locale.ROOT) }
                        }.getOrElse { emptyList() }
                        if (!supportedTypes.contains(candidateMime.lowercase(Locale.ROOT))) {
                            continue
                        }
                        // From API 29 the platform reports hardware acceleration directly.
                        val hardwareAccelerated = if (Build.VERSION.SDK_INT >= 29) {
                            info.isHardwareAccelerated
                        } else {
                            // Before API 29, guess from the well-known software decoder names.
                            val name = info.name.lowercase(Locale.ROOT)
                            !name.startsWith("omx.google.") && !name.startsWith("c2.android.") &&
                                !name.contains(".sw.") && !name.contains("software")
                        }
                        if (hardwareAccelerated) {
                            hasHardwareDecoder = true
                        }
                        // Any matching decoder counts here, including ones that only run in
                        // software.
                        hasAnyDecoder = true
                    }
                    val computed = DecoderCapability(hasHardwareDecoder, hasAnyDecoder)
                    // If another call stored a result first, putIfAbsent returns it and that
                    // stored value is used, so callers agree on one entry.
                    cache.putIfAbsent(candidateMime, computed) ?: computed
                }
                when {
                    // Lower is better: 0 for a hardware decoder, 1 for software only, 2 for none.
                    capability.hasHardwareDecoder -> 0
                    capability.hasAnyDecoder -> 1
                    else -> 2
                }
            }
        }
        9 -> {
            val track = obj as VideoTrackCandidate
            // Ranks 0 when the player reports the track's group as supported, otherwise 1.
            if (track.group.isHardware()) 0 else 1
        }
        // Java's formatter treats a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a".
        10 -> "%02x".format(obj as Byte)
        11 -> {
            val issue = obj as ProtectionIssue
            "- ${issue.message}"
        }
        12 -> "• ".plus(obj as String)
        13 -> (obj as ProtectionIssue).message
        14 -> {
            val finding = obj as Finding
            "${finding.code}:${finding.evidence}"
        }
        15 -> {
            DownloadManager.pauseDownload((obj as DownloadItem).id)
            Unit
        }
        16 -> {
            // Calls return Unit so the caller gets no result value.
            DownloadManager.resumeDownload((obj as DownloadItem).id, false)
            Unit
        }
        17 -> {
            val finding = obj as Finding
            "${finding.code}:${finding.evidence}"
        }
        18 -> {
            val entry = obj as Map.Entry<Any?, Any?>
            "${entry.key as String}=${entry.value as String}"
        }
        19 -> {
            val entry = obj as Map.Entry<Any?, Any?>
            "${entry.key as String}=${entry.value as String}"
        }
        20 -> {
            val match = obj as MatchResult
            // Returns a positive number only when both groups parse and group 1 is larger: "5" and
            // "3" give a positive value, "3" and "5" give null, as does any non-numeric group.
            match.groupValues.getOrNull(1)?.toIntOrNull()?.let { rank ->
                match.groupValues.getOrNull(2)?.toIntOrNull()?.let { other ->
                    compare(rank, other).takeIf { it > 0 }
                }
            }
        }
        21 -> PlayerActivity.urlDecodeSafe(obj as String)
        22 -> PlayerActivity.urlDecodeSafe(obj as String)
        23 -> {
            val entry = obj as Map.Entry<Any?, Any?>
            "${entry.key as String}=${entry.value as String}"
        }
        24 -> {
            // Only requires the value to be a non-null Int.
            obj as Int
            Unit
        }
        // Returns true only for null.
        25 -> obj == null
        else -> obj
    }
}

// The sample MIME type of the track's format.
private val Format.mimeType: String?
    get() = sampleMimeType

// Whether the player's renderers can play tracks of the group.
private fun Tracks.Group.isHardware(): Boolean = isSupported
