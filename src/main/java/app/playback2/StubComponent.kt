/*
 * Serves as a media3 load-error policy, a Supplier of fresh empty collections and a subtitle
 * parser factory that accepts no format, with a companion of independent static helpers. The retry
 * delay depends on the error type and the error count. The fallback choice depends on the HTTP
 * response code, and the minimum retry count depends on the track type. get() picks its container
 * from kind, which is fixed at construction and is the only per-instance state. The companion
 * covers suffix-rule lookup over a byte table, building the premium screen intent, ByteString and
 * Path conversions, cue serialization to parcel bytes, content-type lookup and a two-point line
 * Path.
 */
package app.playback2

import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.os.Parcel
import androidx.media3.common.Format
import androidx.media3.common.ParserException
import androidx.media3.common.text.Cue
import androidx.media3.common.util.BundleCollectionUtil
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.FallbackOptions
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.FallbackSelection
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.text.SubtitleParser
import com.google.common.base.Supplier
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import kotlin.math.min
import app.tv.ui.ContentType
import okio.ByteString as l_2
import okio.Path as z_2
import okio.Path.Companion.toPath

/**
 * Which container get() returns is chosen by kind; every other override here either does nothing or
 * returns a fixed value.
 */
open class StubComponent(val kind: Int) : LoadErrorHandlingPolicy, Supplier<Any>, SubtitleParser.Factory {

    /**
     * Returns how long to wait before the next attempt. The listed error types, and any cause
     * chain holding a DataSourceException with code 2008, get C.TIME_UNSET.
     */
    override fun getRetryDelayMsFor(
        loadInfo: LoadErrorInfo
    ): Long {
        val throwable = loadInfo.exception
        if (throwable !is ParserException && throwable !is FileNotFoundException && throwable !is HttpDataSource.CleartextNotPermittedException && throwable !is Loader.UnexpectedLoaderException) {
            var cause: Throwable? = throwable
            // The walk starts at the exception itself and follows cause links to the end of the
            // chain.
            while (cause != null) {
                if (cause is DataSourceException && cause.reason == 2008) {
                    return -9223372036854775807L
                }
                cause = cause.cause
            }
            // Backoff grows linearly and is capped at five seconds: errorCount 1 gives 0 ms, 3
            // gives 2000 ms, and 7 would give 6000 but returns 5000.
            return min((loadInfo.errorCount - 1) * 1000, 5000).toLong()
        } else {
            return -9223372036854775807L
        }
    }

    override fun create(format: Format): SubtitleParser {
        // supportsFormat() answers false for every Format, and this method matches that by
        // rejecting each one.
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    override fun getCueReplacementBehavior(format: Format) = 1

    /**
     * Both arguments are ignored and 1.0 is returned. The method is open, so a subclass can supply
     * a real scale.
     */
    open fun computeScale(
        minutes: Float,
        value: Float
    ): Float {
        return 1.0f
    }

    override fun supportsFormat(format: Format) = false

    override fun get(): Any {
        // Each call builds a new, empty container, so no two callers share one. Any kind outside
        // 3..10, such as 0 or 11, falls to ConcurrentSkipListMap.
        val shouldDefaultToOneThread = when (kind) {
            3 -> ConcurrentHashMap<Any, Any>()
            4 -> java.util.TreeMap<Any, Any>()
            5 -> java.util.LinkedHashMap<Any, Any>()
            6 -> java.util.HashMap<Any, Any>()
            7 -> java.util.TreeSet<Any>()
            8 -> java.util.LinkedHashSet<Any>()
            9 -> java.util.ArrayDeque<Any>()
            10 -> java.util.ArrayList<Any>()
            else -> ConcurrentSkipListMap<Any, Any>()
        }
        return shouldDefaultToOneThread
    }

    /**
     * Only InvalidResponseCodeException errors with one of the listed codes are handled. Option 1
     * is preferred (300000) over option 2 (60000), and null means neither applies.
     */
    override fun getFallbackSelectionFor(policy: FallbackOptions, info: LoadErrorInfo): FallbackSelection? {
        val error = info.exception
        if (error is HttpDataSource.InvalidResponseCodeException) {
            val errorCode = error.responseCode
            if (errorCode == 403 || errorCode == 404 || errorCode == 410 || errorCode == 416 || errorCode == 500 || errorCode == 503) {
                if (policy.isFallbackAvailable(1)) {
                    // The second argument is the exclusion duration in milliseconds: 300000 is
                    // five minutes and 60000 is one minute.
                    return FallbackSelection(1, 300000L)
                }
                if (policy.isFallbackAvailable(2)) {
                    return FallbackSelection(2, 60000L)
                }
            }
        }
        return null
    }

    override fun getMinimumLoadableRetryCount(trackType: Int): Int {
        return when (trackType) {
            // Type 7 is allowed six attempts before failing, and every other type gets three.
            7 -> 6
            else -> 3
        }
    }

    companion object {

        var instance: StubComponent? = null

        /**
         * Binary search for a rule that matches the domain formed by labels[labelIndex..] joined
         * with dots. rules holds sorted entries, each followed by a newline, and the matching
         * entry is returned as a String, or null if none matches. For labels [co, uk] with index
         * 0, the entry co.uk is returned.
         */
        fun searchSuffixTrie(
            rules: ByteArray,
            labels: Array<ByteArray>,
            labelIndex: Int
        ): String? {
            var lo = 0
            var hi = rules.size
            while (lo < hi) {
                var mid = (lo + hi) / 2
                // Search for a '\n' that marks the start of a value. Don't go back past the start of the array.
                while (mid > -1 && rules[mid] != '\n'.code.toByte()) {
                    mid--
                }
                // mid now points at the first byte of the entry. When the scan ran off the front
                // of the array, -1 becomes 0.
                mid++

                // Now look for the ending '\n'.
                var end = 1
                // Each entry must be followed by a newline, or this scan runs past the end of
                // rules.
                while (rules[mid + end] != '\n'.code.toByte()) {
                    end++
                }
                // The mid terms cancel, so this is end, the entry's length in bytes.
                val publicSuffixLength = mid + end - mid

                // This is a local copy, so advancing through the labels does not move the starting
                // index used by the next probe.
                var labelIndex = labelIndex
                var javaCharOffset = 0
                var publicSuffixOffset = 0
                var expectDot = false

                var compareResult: Int
                while (true) {
                    var byte0: Int
                    // One synthetic '.' is compared between labels, so the labels read as a single
                    // dotted name.
                    if (expectDot) {
                        byte0 = '.'.code
                        expectDot = false
                    } else {
                        byte0 = labels[labelIndex][javaCharOffset].toInt() and 0xff
                    }
                    var byte1 = rules[mid + publicSuffixOffset].toInt() and 0xff

                    // Compare the bytes. Note that the file stores UTF-8 encoded bytes, so we must compare the unsigned bytes.
                    compareResult = byte0 - byte1
                    if (compareResult != 0) {
                        break
                    }
                    publicSuffixOffset++
                    javaCharOffset++
                    if (publicSuffixOffset == publicSuffixLength) {
                        break
                    }
                    if (labels[labelIndex].size == javaCharOffset) {
                        // We've reached the end of this label. Does it have any more labels?
                        if (labelIndex == labels.size - 1) {
                            break
                        }
                        labelIndex++
                        expectDot = true
                        // The offset is -1 because it is incremented after the dot is compared,
                        // which leaves it at 0 for the next label's first byte.
                        javaCharOffset = -1
                    }
                }

                if (compareResult < 0) {
                    // A negative result means the domain sorts before this entry, so the search
                    // moves to the lower part. A positive result moves the search past this
                    // entry's newline.
                    hi = mid - 1
                } else if (compareResult > 0) {
                    lo = mid + end + 1
                } else {
                    // Every compared byte matched; the rule matches only if the domain has exactly as many bytes left as the rule.
                    val labelsRemaining = publicSuffixLength - publicSuffixOffset
                    // Counts the domain bytes still unread, from the current label onward, without
                    // the dots between labels. For [co, uk] matched fully against co.uk, both this
                    // and labelsRemaining are 0.
                    var bytesOfLabelRemaining = labels[labelIndex].size - javaCharOffset
                    labelIndex++
                    var i = labelIndex
                    val javaCharLimit = labels.size
                    while (i < javaCharLimit) {
                        bytesOfLabelRemaining += labels[i].size
                        i++
                    }
                    if (bytesOfLabelRemaining < labelsRemaining) {
                        hi = mid - 1
                    } else if (bytesOfLabelRemaining > labelsRemaining) {
                        lo = mid + end + 1
                    } else {
                        // The rule matches.
                        return String(rules, mid, publicSuffixLength, StandardCharsets.UTF_8)
                    }
                }
            }
            return null
        }


        @JvmStatic
        fun createPremiumIntent(
            flags: Int,
            context: Context,
            reason: String?
        ): Intent {
            // Bit 2 of flags drops the reason: flags 3 sends null, while flags 1 keeps the reason.
            val resolvedReason = if (flags and 2 != 0) null else reason
            return Intent(context, PremiumPackagesActivity::class.java).apply {
                putExtra("extra_entry_reason", resolvedReason)
                // The suggested plan extra is always put, with a null value.
                putExtra("extra_suggested_plan_id", null as String?)
            }
        }

        fun decodeHex(hex: String): l_2 {
            // Two hex digits make one byte, so a string of odd length cannot be decoded.
            require(hex.length % 2 == 0) { "Unexpected hex string: $hex" }

            val result = ByteArray(hex.length / 2)
            for (i in result.indices) {
                // The first digit of each pair is the high nibble: "a5" gives (10 shl 4) + 5 =
                // 165, which is stored as the byte -91.
                val d1 = Character.digit(hex[i * 2], 16) shl 4
                val d2 = Character.digit(hex[i * 2 + 1], 16)
                result[i] = (d1 + d2).toByte()
            }
            return l_2.of(*result)
        }

        fun serializeToBytes(instance: List<Cue>, type: Long): ByteArray {
            // Each Cue becomes its serializable Bundle, and the list is stored under key c beside
            // the long under key d.
            val commitOperations = BundleCollectionUtil.toBundleArrayList(instance) { it.toSerializableBundle() }
            val generationId = Bundle().apply {
                putParcelableArrayList("c", commitOperations)
                putLong("d", type)
            }
            val parcel = Parcel.obtain()
            parcel.writeBundle(generationId)
            // The bytes are taken before recycle() returns the Parcel to the pool. The Parcel must
            // not be used after that.
            val result = parcel.marshall()
            parcel.recycle()
            return result
        }


        fun encodeUtf8(value: String): l_2 {
            val result = value.toByteArray(Charsets.UTF_8)
            return l_2.of(*result)
        }

        fun contentTypeOf(value: String?): ContentType? {
            // Trimming and lowercasing with Locale.ROOT make " Movie " compare as "movie" on any
            // device locale. The first type whose key matches exactly is returned, and null is
            // returned when none matches.
            val key = value?.let { it.trim().lowercase(Locale.ROOT) } ?: ""
            for (type in ContentType.values()) {
                if (type.key == key) {
                    return type
                }
            }
            return null
        }

        fun toPath(path: String): z_2 = path.parsePath()

        private fun String.parsePath(): z_2 {
            // normalize is false, so segments such as .. are kept as written.
            return this.toPath(false)
        }

        /**
         * File.toString() gives the path as the File was built, so a relative File gives a
         * relative Path.
         */
        fun fileToPath(file: File): z_2 = file.toString().parsePath()

        fun createLinePath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
            // Builds a fresh Path holding one straight segment from (x1, y1) to (x2, y2).
            return Path().apply {
                moveTo(x1, y1)
                lineTo(x2, y2)
            }
        }
    }
}
