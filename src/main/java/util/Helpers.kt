/*
 * Stateless helpers: thin wrappers over media3 subtitle parsing and track output, string and log
 * builders, map writers, a content-length read from cache metadata, a row-and-column pattern test
 * and int-to-name tables. Each call stands alone. Several of them mutate the builder or map they
 * are given, and the caller sees those changes after return.
 */
package util

import android.widget.TextView
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Locale
import org.conscrypt.OpenSSLProvider
import androidx.media3.common.DataReader
import androidx.media3.common.util.Log
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser

object Helpers {

    fun parseIntoBytes(
        parser: SubtitleParser,
        data: ByteArray,
        offset: Int,
        endOffset: Int,
    ): Subtitle {
        // Collects every cue with its timing into a legacy Subtitle.
        return parser.parseToLegacySubtitle(data, offset, endOffset)
    }

    /**
     * The trailing 0 selects the main sample-data part, and the result is the number of bytes
     * written or the end-of-input result.
     */
    fun readSample(output: TrackOutput, reader: DataReader, amount: Int, allowEndFlag: Boolean): Int {
        return output.sampleData(reader, amount, allowEndFlag, 0)
    }

    fun writeSample(output: TrackOutput, data: ParsableByteArray, amount: Int) {
        output.sampleData(data, amount, 0)
    }

    /**
     * Variants 6 and 7 test row*col mod 6, which for non-negative values matches checking whether
     * r%2 + r%3 is 0 or even. For example, r = 4 gives 0 + 1 = 1, so variant 7 is false. Variant
     * 8, 0 and all other values use the else formula.
     */
    fun matchesParityPattern(variant: Int, row: Int, col: Int): Boolean {
        return when (variant) {
            1 -> (row + col) and 1 == 0
            2 -> row and 1 == 0
            3 -> col % 3 == 0
            4 -> (row + col) % 3 == 0
            5 -> (row / 2 + col / 3) and 1 == 0
            6 -> (row * col).rem(6) == 0
            7 -> (row * col).rem(6) < 3
            else -> (((row * col) % 3 + (row + col)) and 1) == 0
        }
    }

    fun getContentLength(entry: ContentMetadata): Long {
        // A missing "exo_len" yields -1.
        val raw = entry.get("exo_len", null as ByteArray?)
        // ByteBuffer reads the first 8 bytes big-endian, and a stored array shorter than 8 bytes
        // throws BufferUnderflowException.
        return if (raw != null) ByteBuffer.wrap(raw as ByteArray).getLong() else -1L
    }

    /**
     * Maps value linearly; for example, value 5, min 2, scale 3 and offset 1 give (5 − 2) × 3 + 1
     * = 10.
     */
    fun lerp(value: Float, min: Float, scale: Float, offset: Float): Float {
        return (value - min) * scale + offset
    }

    /**
     * toBits uses the raw float bits, so 0.0f and -0.0f mix differently, and overflow wraps within
     * Int.
     */
    fun mixFloatHash(s: Int, f: Float, m: Int): Int {
        return (f.toBits() + s) * m
    }

    /**
     * For example, s = 0, m = 31 and "a" (hash 97) give 3007.
     */
    fun mixStringHash(s: Int, m: Int, str: String): Int {
        return (str.hashCode() + s) * m
    }

    fun appendLong(l: Long, str: String): String {
        return StringBuilder(str).append(l).toString()
    }

    fun concat(a: String, b: String): String {
        return a + b
    }

    /**
     * The caller's builder is changed, and the returned string holds all of its content. For
     * example, a builder holding "x" with 5 and "y" returns "x5y".
     */
    fun appendIntAndString(str: StringBuilder, n: Int, s: String): String {
        str.append(n)
        str.append(s)
        return str.toString()
    }

    fun appendTwoStrings(str: StringBuilder, a: String, b: String): String {
        str.append(a)
        str.append(b)
        return str.toString()
    }

    /**
     * OpenSSLProvider is a java.security.Provider and so a Hashtable, so both pairs are stored in
     * it. The returned builder is new and empty.
     */
    fun putTwoEntries(obj: OpenSSLProvider, a: String, str: String, b: String, str2: String): StringBuilder {
        obj.put(a, str)
        obj.put(b, str2)
        return StringBuilder()
    }

    /**
     * Both ints reach the map as boxed Integer values through ItemCallback.box.
     */
    fun putBoxedIntPair(n: Int, map: HashMap<String, Any>, k1: String, j: Int, k2: String) {
        map.put(k1, ItemCallback.box(n))
        map.put(k2, ItemCallback.box(j))
    }

    fun logWithIntSuffix(str: String, n: Int, str2: String) {
        Log.w(str2, StringBuilder(str).append(n).toString())
    }

    fun logConcatenated(part1: String, part2: String, tag: String) {
        Log.w(tag, StringBuilder(part1).append(part2).toString())
    }

    /**
     * Uppercasing follows the given locale; for example, a Turkish locale turns i into İ.
     */
    fun setUpperCaseText(str: String, locale: Locale, str2: String, view: TextView) {
        view.text = str.uppercase(locale)
    }

    /**
     * The builder keeps the appended text after the call, and the map stores a snapshot of its
     * whole content under key.
     */
    fun appendAndPut(str: StringBuilder, a: String, b: String, map: OpenSSLProvider, key: String) {
        str.append(a)
        str.append(b)
        map.put(key, str.toString())
    }

    fun putIntPair(value1: Int, map: HashMap<String, Any>, key1: String, value2: Int, key2: String) {
        map.put(key1, value1)
        map.put(key2, value2)
    }

    /**
     * Codes outside 1 to 9, including 0, throw NullPointerException.
     */
    fun constraintName(type: Int): String {
        return when (type) {
            1 -> "NONE"
            2 -> "LEFT"
            3 -> "TOP"
            4 -> "RIGHT"
            5 -> "BOTTOM"
            6 -> "BASELINE"
            7 -> "CENTER"
            8 -> "CENTER_X"
            9 -> "CENTER_Y"
            else -> throw NullPointerException()
        }
    }

    /**
     * Codes outside 1 to 10 return the four-letter text "null", not a null reference.
     */
    fun jsonTokenName(type: Int): String {
        return when (type) {
            1 -> "BEGIN_ARRAY"
            2 -> "END_ARRAY"
            3 -> "BEGIN_OBJECT"
            4 -> "END_OBJECT"
            5 -> "NAME"
            6 -> "STRING"
            7 -> "NUMBER"
            8 -> "BOOLEAN"
            9 -> "NULL"
            10 -> "END_DOCUMENT"
            else -> "null"
        }
    }
}

// Boxes an int for a map of Any values.
private object ItemCallback {
    fun box(value: Int): Any = value
}
