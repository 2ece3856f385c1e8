/*
 * Decrypted bytes paired with the file offset where they begin.
 */
package app.mega

internal data class BufferedWindow(val startPosition: Long, val data: ByteArray)
