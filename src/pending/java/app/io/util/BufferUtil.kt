package app.io.util

import app.io.bytes.BufferSegment
import app.io.bytes.ByteSource
import app.io.bytes.SelectOptions

internal val HEX_DIGIT_BYTES = "0123456789abcdef".toByteArray(Charsets.UTF_8)

/**
 * newline is the index of '\n'. A '\r' right before it is left out of the result, and both bytes
 * are skipped. A newline at index 0 gives "".
 */
internal fun ByteSource.readUtf8Line(newline: Long): String {
    if (newline > 0 && getByte(newline - 1) == '\r'.code.toByte()) {
        // Read everything until '\r\n', then skip the '\r\n'.
        val result = readString(newline - 1, Charsets.UTF_8)
        skip(2)
        return result
    } else {
        // Read everything until '\n', then skip the '\n'.
        val result = readString(newline, Charsets.UTF_8)
        skip(1)
        return result
    }
}

/**
 * Walks options.trie over the buffered bytes. Returns the option index matched, -1 for no match,
 * or -2 when expectByteStrings is set and the bytes run out first (empty buffer included).
 */
internal fun ByteSource.select(options: SelectOptions, expectByteStrings: Boolean): Int {
    val head = this.head ?: return if (expectByteStrings) -2 else -1

    var headSegment: BufferSegment? = head
    var segment: BufferSegment = head
    var position: Int = head.pos
    var trieIndex = 0
    var result = -1

    navigateTrie@
    while (true) {
        // Each node starts with a descriptor and the option that ends at this node, or -1.
        val node = options.trie[trieIndex++]
        val prefixIndex = options.trie[trieIndex++]
        if (prefixIndex != -1) {
            result = prefixIndex
        }

        if (headSegment == null) break

        // Negative descriptor: a run of -node literal bytes. Otherwise: node choice bytes followed
        // by node next-step values.
        if (node < 0) {
            // Scan: match a run of bytes in sequence.
            val trieLimit = trieIndex + (node * -1)
            while (true) {
                val targetByte = (segment.data[position++].toInt() and 0xff)
                if (targetByte != options.trie[trieIndex++]) return result

                val atEndOfTrieLimit = trieIndex == trieLimit
                if (position == segment.limit) {
                    // Segments form a ring, so coming back to head means every byte has been read.
                    segment = segment.next!!
                    position = segment.pos
                    // Ran out of bytes before the run was complete.
                    if (segment === head && !atEndOfTrieLimit) break@navigateTrie
                    headSegment = if (segment === head) null else segment
                }

                // Follow the next trie node once the run is complete.
                if (atEndOfTrieLimit) {
                    val nextStep = options.trie[trieIndex]
                    // A non-negative step is a final option index; a negative one is the negated
                    // offset of the next node.
                    if (nextStep >= 0) return nextStep
                    trieIndex = -nextStep
                    break // Continue in the outer loop.
                }
            }
        } else {
            // Pick the next byte trieNode to follow.
            val targetByte = segment.data[position++].toInt() and 0xff
            val selectChoiceCount = node
            val trieLimit = trieIndex + selectChoiceCount
            while (true) {
                if (trieIndex == trieLimit) return result
                if (targetByte == options.trie[trieIndex]) break
                trieIndex++
            }

            val nextStep = options.trie[trieIndex + selectChoiceCount]

            if (position == segment.limit) {
                segment = segment.next!!
                position = segment.pos
                headSegment = if (segment === head) null else segment
            }

            // Follow the next trieNode.
            if (nextStep >= 0) return nextStep
            trieIndex = -nextStep
        }
    }
    return if (expectByteStrings) -2 else result
}
