package app.mega

import android.net.Uri
import y1.h
import y1.h0_2
import y1.n_2

/**
 * Routes MEGA links through [MegaDataSource] and every other link to the upstream data source.
 */
internal class SourceSwitchingDataSource(private val upstream: h) : h {

    private val megaSource = MegaDataSource()
    private var current: h = upstream

    /**
     * Both sources get the listener, so transfers are reported whichever one gets opened.
     */
    override fun a(transferListener: h0_2) {
        upstream.a(transferListener)
        megaSource.a(transferListener)
    }

    override fun e(dataSpec: n_2): Long {
        // The source is chosen again on every open, based only on the URI.
        current = if (MegaStreamResolver.isMegaUrl(dataSpec.a.toString())) megaSource else upstream
        return current.e(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        current.read(buffer, offset, length)

    override fun k(): Uri? = current.k()

    override fun f(): Map<String, List<String>> = current.f()

    override fun close() {
        current.close()
        // Reset so that calls made after close go to the upstream source.
        current = upstream
    }
}
