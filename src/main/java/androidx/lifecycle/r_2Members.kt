package androidx.lifecycle

import app.extractor.ExtractorResult
import app.extractor.ExtractorStream
import app.extractor.SiteExtractor
import app.playback.PlaybackCache
import okhttp3.OkHttpClient

// The names r_2's extractor branches (indexes 1 and 2) call on PlaybackCache and SiteExtractor.

/** The shared client that carries the playback cookie jar. */
internal fun PlaybackCache.getCookieJar(): OkHttpClient = getHttpClient()

internal fun SiteExtractor.parseQuality(name: String?): String = normalizeQuality(name ?: "")

/** An extractor result whose primary URL is an HLS master playlist (or the first stream). */
internal fun ExtractorResult(
    m3u8Url: String,
    streams: List<ExtractorStream>,
    subtitles: List<Any>,
    headers: Map<String, String>?,
): ExtractorResult = ExtractorResult(url = m3u8Url, streams = streams, subtitles = subtitles, headers = headers)

/** The blocking block r_2 index 10 runs (runInterruptible's body). */
internal typealias u0_2 = () -> Any?

/**
 * Interrupts the thread that runs a blocking block when the job of its coroutine is cancelled (r_2 index 10),
 * the way kotlinx-coroutines' runInterruptible does: setup() hooks the job's cancellation, and clearInterrupt()
 * removes the hook after the block, clearing an interrupt that has already been delivered.
 */
internal class InterruptibleState(private val job: kotlinx.coroutines.Job) : (Throwable?) -> Unit {
    private val state = java.util.concurrent.atomic.AtomicInteger(WORKING)
    private val targetThread: Thread = Thread.currentThread()
    private var cancelHandle: kotlinx.coroutines.DisposableHandle? = null

    @OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
    fun setup() {
        // Runs this at once if the job is already cancelling; then the state is already past WORKING.
        cancelHandle = job.invokeOnCompletion(onCancelling = true, invokeImmediately = true, handler = this)
    }

    fun clearInterrupt() {
        while (true) {
            when (state.get()) {
                WORKING -> if (state.compareAndSet(WORKING, FINISHED)) {
                    cancelHandle?.dispose()
                    return
                }
                // The cancellation handler is interrupting the thread right now: wait for it.
                INTERRUPTING -> Thread.yield()
                INTERRUPTED -> {
                    Thread.interrupted()
                    return
                }
                else -> return
            }
        }
    }

    override fun invoke(cause: Throwable?) {
        if (state.compareAndSet(WORKING, INTERRUPTING)) {
            targetThread.interrupt()
            state.set(INTERRUPTED)
        }
    }

    private companion object {
        const val WORKING = 0
        const val FINISHED = 1
        const val INTERRUPTING = 2
        const val INTERRUPTED = 3
    }
}
