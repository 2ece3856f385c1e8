/*
 * Picks, on each open, either a MEGA data source or the upstream one by testing the URI, then
 * forwards reads, URI and header queries to the chosen source. Transfer listeners go to both
 * sources, so either one reports its transfers.
 */
package app.mega

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Routes MEGA links through [MegaDataSource] and every other link to the upstream data source.
 */
internal class SourceSwitchingDataSource(private val upstream: DataSource) : DataSource {

    private val megaSource = MegaDataSource()
    private var current: DataSource = upstream

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
        megaSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        current = if (MegaStreamResolver.isMegaUrl(dataSpec.uri.toString())) megaSource else upstream
        return current.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        current.read(buffer, offset, length)

    override fun getUri(): Uri? = current.uri

    override fun getResponseHeaders(): Map<String, List<String>> = current.responseHeaders

    override fun close() {
        current.close()
        // After close, URI and header calls go to the upstream source.
        current = upstream
    }
}
