package app.mega

import java.io.IOException
import java.util.concurrent.Callable

/**
 * Fetches one CloudRAID part, bytes [start, end) of mirrors[partIndex]; an IOException is kept in
 * the result instead of being thrown, so the caller can rebuild the part from parity.
 */
internal class CloudRaidPartFetcher(
    private val mirrors: List<String>,
    private val partIndex: Int,
    private val start: Long,
    private val end: Long
) : Callable<CloudRaidPartResult> {
    override fun call(): CloudRaidPartResult = try {
        CloudRaidPartResult(MegaStreamResolver.fetchMirror(mirrors[partIndex], start, end), null)
    } catch (error: IOException) {
        CloudRaidPartResult(null, error)
    }
}
