/*
 * Streams a MEGA file as a Media3 source by decrypting it one window at a time. open turns the
 * link's Base64 key into key words, checks the requested offset against the ticket's size and
 * resets the range and buffer state. read copies from the current decrypted window. When that
 * window runs out, read takes a finished background prefetch that starts at the current position,
 * or else downloads the window synchronously through downloadWindow. Near the end of a window,
 * read submits a prefetch of the next one to a shared pool, and close cancels any prefetch and
 * clears all state.
 */
package app.mega

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

/**
 * A [BaseDataSource] that streams a decrypted MEGA file.
 *
 * The file is fetched as HTTP byte ranges and decrypted with AES-CTR one window at a time, so
 * seeks are served in place. Each window is buffered so several reads are served from it.
 */
internal class MegaDataSource : BaseDataSource(false) {

    private var uri: Uri? = null
    private var publicLink: MegaPublicLink? = null
    private var cryptoMaterial: MegaCryptoMaterial? = null

    /**
     * Next file offset to return; it moves in step with bytesRemaining, so it stays equal to
     * endPosition minus bytesRemaining.
     */
    private var position = 0L
    private var endPosition = 0L
    private var bytesRemaining = 0L
    /**
     * Lets close report transferEnded once per open, and only after a transfer has started.
     */
    private var opened = false

    /**
     * bufferPos indexes the next unread byte of this window, and bufferStartPosition is the file
     * offset of its first byte.
     */
    private var buffer = ByteArray(0)
    private var bufferPos = 0
    private var bufferStartPosition = 0L

    /** Next window, downloaded and decrypted in the background once the current buffer has
     * at most 1 MB left. */
    private var prefetchedWindow: BufferedWindow? = null
    /**
     * Collected only once done, so read never blocks on it.
     */
    private var prefetchTask: Future<*>? = null

    override fun open(dataSpec: DataSpec): Long {
        val requestedPosition = dataSpec.position
        transferInitializing(dataSpec)
        val url = dataSpec.uri.toString()
        val link = MegaStreamResolver.parsePublicLink(url)

        // The key is URL-safe Base64 with its padding stripped.
        val paddedKey = StringBuilder()
        // Padded to a multiple of four: a 32-byte key encodes to 43 characters, so one '=' makes
        // 44.
        paddedKey.append(link.keyBase64Url.trim())
        while (paddedKey.length % 4 != 0) {
            paddedKey.append('=')
        }
        val keyBytes = try {
            Base64.decode(paddedKey.toString(), Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (invalid: IllegalArgumentException) {
            throw IOException("Invalid MEGA key", invalid)
        }
        // Eight 32-bit words need 32 bytes; any extra bytes are ignored.
        if (keyBytes.size < 32) {
            throw IOException("Invalid MEGA key")
        }
        val rawKeyWords = IntArray(8)
        for (i in 0 until 8) {
            val offset = i * 4
            // Big-endian packing; the 0xff masks stop negative bytes from sign-extending, so bytes
            // 80 00 00 01 give 0x80000001.
            rawKeyWords[i] = ((keyBytes[offset].toInt() and 0xff) shl 24) or
                ((keyBytes[offset + 1].toInt() and 0xff) shl 16) or
                ((keyBytes[offset + 2].toInt() and 0xff) shl 8) or
                (keyBytes[offset + 3].toInt() and 0xff)
        }
        // The AES key XORs both halves of the raw key; the CTR nonce is raw words 4 and 5.
        val aesKeyWords = IntArray(4) { rawKeyWords[it] xor rawKeyWords[it + 4] }
        val material = MegaCryptoMaterial(rawKeyWords, aesKeyWords, intArrayOf(rawKeyWords[4], rawKeyWords[5]))

        // Only the size is used here; an offset equal to the size is accepted and gives a zero
        // length.
        val ticket = MegaStreamResolver.resolveTicket(link, forceRefresh = false)
        val resolvedEnd = ticket.size
        if (requestedPosition < 0L || requestedPosition > resolvedEnd) {
            throw IOException("Unsupported MEGA link")
        }

        // -1 means read to the end; otherwise the length is clamped, so size 1000, position 900
        // and length 500 give 100.
        val length = if (dataSpec.length != -1L) {
            minOf(dataSpec.length, resolvedEnd - requestedPosition)
        } else {
            resolvedEnd - requestedPosition
        }

        this.uri = dataSpec.uri
        this.publicLink = link
        this.cryptoMaterial = material
        this.position = requestedPosition
        this.endPosition = requestedPosition + length
        this.bytesRemaining = length
        // Clearing the buffer and cancelling an earlier prefetch keeps bytes from a previous open
        // from being served for this one.
        this.buffer = ByteArray(0)
        this.bufferPos = 0
        this.bufferStartPosition = requestedPosition
        this.prefetchTask?.cancel(true)
        this.prefetchTask = null
        this.prefetchedWindow = null
        opened = true
        transferStarted(dataSpec)
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return -1

        if (bufferPos >= this.buffer.size) {
            // With nothing left in range the buffer is emptied, so the check below returns -1.
            if (position >= endPosition) {
                this.buffer = ByteArray(0)
                this.bufferPos = 0
            } else {
                val pending = prefetchTask
                // Checked without blocking; a failed or cancelled prefetch becomes null, and the
                // window is then fetched synchronously.
                if (pending != null && pending.isDone) {
                    prefetchedWindow = try {
                        pending.get() as? BufferedWindow
                    } catch (_: Exception) {
                        null
                    }
                    prefetchTask = null
                }

                val prefetched = prefetchedWindow
                // A prefetched window is used only if it starts exactly where reading continues;
                // after a seek it is dropped.
                if (prefetched != null && prefetched.startPosition == position) {
                    this.prefetchedWindow = null
                    bufferStartPosition = prefetched.startPosition
                    this.buffer = prefetched.data
                    bufferPos = 0
                } else {
                    prefetchTask?.cancel(true)
                    prefetchTask = null
                    prefetchedWindow = null

                    val link = publicLink ?: throw IOException("Unsupported MEGA link")
                    val material = cryptoMaterial ?: throw IOException("Invalid MEGA key")
                    // The read length is passed as the minimum window size, so one window covers
                    // this read unless the range ends first.
                    val window = downloadWindow(position, length, link, material, endPosition)
                    bufferStartPosition = window.startPosition
                    this.buffer = window.data
                    bufferPos = 0
                }
            }
        }

        // A download comes back empty when position is at or past the ticket's size, which ends
        // the stream.
        if (bufferPos >= this.buffer.size) return -1

        // Also bounded by bytesRemaining, so a read never runs past endPosition.
        val available = minOf(bytesRemaining, (this.buffer.size - bufferPos).toLong())
        val bytesToRead = minOf(length.toLong(), available).toInt()
        System.arraycopy(this.buffer, bufferPos, buffer, offset, bytesToRead)
        bufferPos += bytesToRead
        position += bytesToRead
        bytesRemaining -= bytesToRead
        bytesTransferred(bytesToRead)

        // At most one prefetch is pending or held; with a 4 MB window it starts once 1 MB or less
        // is unread.
        if (bytesRemaining > 0 && this.buffer.isNotEmpty() && prefetchTask == null &&
            prefetchedWindow == null && this.buffer.size - bufferPos <= PREFETCH_THRESHOLD_BYTES
        ) {
            // The next window begins where draining this buffer leaves position, which is what the
            // start check above expects.
            val nextStart = bufferStartPosition + this.buffer.size
            if (nextStart < endPosition) {
                val link = publicLink
                val material = cryptoMaterial
                if (link != null && material != null) {
                    prefetchTask = prefetchExecutor.submit(
                        MegaPrefetchTask(this, nextStart, link, material, endPosition)
                    )
                }
            }
        }

        return bytesToRead
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        publicLink = null
        cryptoMaterial = null
        position = 0L
        endPosition = 0L
        bytesRemaining = 0L
        buffer = ByteArray(0)
        bufferPos = 0
        bufferStartPosition = 0L
        prefetchTask?.cancel(true)
        prefetchTask = null
        prefetchedWindow = null
        // A second close finds opened false and does not report transferEnded again.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    companion object {
        /** Trigger a background prefetch of the next window once the current buffer drops below this many bytes. */
        private const val PREFETCH_THRESHOLD_BYTES = 1024 * 1024

        /**
         * One cached pool serves all instances, creating threads on demand and reusing idle ones.
         */
        private val prefetchExecutor: ExecutorService = Executors.newCachedThreadPool()

        /**
         * Fetches the encrypted range from an aligned start, decrypts it with AES-CTR and returns
         * the bytes from position on. The window is 4 MB, or 8 MB for CloudRAID, or minWindowBytes
         * if larger, and it is cut at endPosition or the ticket's size.
         */
        fun downloadWindow(
            position: Long, minWindowBytes: Int,
            link: MegaPublicLink, material: MegaCryptoMaterial,
            endPosition: Long
        ): BufferedWindow {
            val ticket = MegaStreamResolver.resolveTicket(link, false)
            val cloudRaid = ticket.isCloudRaid
            val resolvedEnd = minOf(ticket.size, endPosition)
            if (position >= resolvedEnd) return BufferedWindow(position, ByteArray(0))

            val requestedLimit = maxOf(if (cloudRaid) 8 * 1024 * 1024 else 4 * 1024 * 1024, minWindowBytes).toLong()
            // Start on an AES block boundary, and for CloudRAID files also on an 80-byte stripe boundary.
            val alignedStart = position - (position % 16)
            // Example: position 1000 aligns to 992, and for CloudRAID to 960.
            val fetchStart = if (cloudRaid) {
                alignedStart - (alignedStart % 80L)
            } else {
                alignedStart
            }
            // Measured from position, not fetchStart, so the trimmed window keeps its full size;
            // position 1000 with 4 MB fetches up to 4195304.
            val fetchEnd = minOf(resolvedEnd, position + requestedLimit, ticket.size)
            val encrypted = if (fetchEnd <= fetchStart) {
                ByteArray(0)
            } else try {
                MegaStreamResolver.readRange(link, ticket, fetchStart, fetchEnd)
            } catch (expired: MegaHttpException) {
                // Only 401, 403 and 410 count as an expired ticket: the cache entry is evicted and
                // the read is retried once with a forced refresh. Other errors, and a failed
                // retry, propagate.
                if (expired.httpStatus !in setOf(401, 403, 410)) throw expired
                Log.w("MegaPlayback", "Refreshing expired MEGA ticket after HTTP ${expired.httpStatus} for ${link.handle}")
                MegaStreamResolver.ticketCache.remove(MegaStreamResolver.cacheKey(link))
                MegaStreamResolver.readRange(link, MegaStreamResolver.resolveTicket(link, true), fetchStart, fetchEnd)
            }

            // fetchStart is a multiple of 16, so this is the exact block counter; for example, 960
            // gives 60.
            val currentPlainHandle = fetchStart / 16L
            val decrypted = if (encrypted.isEmpty()) {
                encrypted
            } else {
                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                val keyBytes = ByteArray(16)
                for (i in 0 until 4) {
                    MegaStreamResolver.writeIntBigEndian(material.aesKeyWords[i], i * 4, keyBytes)
                }
                // IV: the two nonce words followed by the 64-bit block counter, big-endian.
                val iv = ByteArray(16)
                MegaStreamResolver.writeIntBigEndian(material.nonceWords[0], 0, iv)
                MegaStreamResolver.writeIntBigEndian(material.nonceWords[1], 4, iv)
                for (i in 0 until 8) {
                    // The lowest counter byte goes to iv[15], making bytes 8 to 15 a big-endian
                    // counter.
                    iv[15 - i] = (currentPlainHandle ushr (i * 8)).toByte()
                }
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(keyBytes, "AES"),
                    IvParameterSpec(iv)
                )
                // CTR needs no padding, so any length decrypts; each call builds its own Cipher,
                // so prefetch threads share none.
                cipher.doFinal(encrypted)
            }

            // Drops the alignment bytes before position, always fewer than 80, so toInt cannot
            // overflow; 1000 from 960 skips 40.
            val startOffset = (position - fetchStart).toInt()
            val window = if (startOffset == 0) decrypted else decrypted.copyOfRange(startOffset, decrypted.size)
            return BufferedWindow(position, window)
        }
    }
}
