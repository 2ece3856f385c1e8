package util

import android.widget.TextView
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Locale
import org.conscrypt.OpenSSLProvider
import s1.DataReader
import w2.TrackOutput

object Helpers {

    fun parseIntoBytes(
        parser: t3.m_2,
        data: ByteArray,
        offset: Int,
        endOffset: Int,
    ): t3.b_2 {
        val accumulator = k9.i0_2.i()
        parser.parse(data, offset, endOffset, t3.l_2.c,
            androidx.media3.exoplayer.offline.l_2(26, accumulator))
        return t3.b_2(accumulator.f())
    }

    fun readSample(output: TrackOutput, reader: DataReader, amount: Int, allowEndFlag: Boolean): Int {
        return output.sampleData(reader, amount, allowEndFlag, 0)
    }

    fun writeSample(output: TrackOutput, data: v1.y_2, amount: Int) {
        output.sampleData(data, amount, 0)
    }

    /**
     * Only variants 1 to 7 are explicit; any other value uses the last formula. Division is
     * integer: variant 5 at row 3, col 4 gives 1 + 1 = 2, which is even, so true.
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

    fun getContentLength(entry: z1.s_2): Long {
        // Entries that are not z1.t_2 throw ClassCastException. A missing "exo_len" yields -1.
        val raw = (entry as z1.t_2).b["exo_len"]
        // Reads the first 8 bytes as a big-endian long; a shorter array throws
        // BufferUnderflowException.
        return if (raw != null) ByteBuffer.wrap(raw as ByteArray).getLong() else -1L
    }

    fun lerp(value: Float, min: Float, scale: Float, offset: Float): Float {
        // Example: value 5, min 2, scale 10, offset 1 gives (5 - 2) * 10 + 1 = 31.
        return (value - min) * scale + offset
    }

    fun mixFloatHash(s: Int, f: Float, m: Int): Int {
        // Int overflow wraps silently. The raw bits keep 0.0f and -0.0f distinct.
        return (f.toBits() + s) * m
    }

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
     * The caller's builder is mutated, so the result includes anything it already held.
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

    fun putTwoEntries(obj: OpenSSLProvider, a: String, str: String, b: String, str2: String): StringBuilder {
        obj.put(a, str)
        obj.put(b, str2)
        // The returned builder is new and empty, unrelated to the entries just put.
        return StringBuilder()
    }

    fun putBoxedIntPair(n: Int, map: HashMap<String, Any>, k1: String, j: Int, k2: String) {
        map.put(k1, ItemCallback.box(n))
        map.put(k2, ItemCallback.box(j))
    }

    fun logWithIntSuffix(str: String, n: Int, str2: String) {
        v1.b_2.Y(str2, StringBuilder(str).append(n).toString())
    }

    fun logConcatenated(part1: String, part2: String, tag: String) {
        v1.b_2.Y(tag, StringBuilder(part1).append(part2).toString())
    }

    fun setUpperCaseText(str: String, locale: Locale, str2: String, view: TextView) {
        // The locale changes the result, e.g. Turkish maps "i" to "İ".
        view.text = str.uppercase(locale)
    }

    fun appendAndPut(str: StringBuilder, a: String, b: String, map: OpenSSLProvider, key: String) {
        str.append(a)
        str.append(b)
        map.put(key, str.toString())
    }

    fun putIntPair(value1: Int, map: HashMap<String, Any>, key1: String, value2: Int, key2: String) {
        map.put(key1, value1)
        map.put(key2, value2)
    }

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
