package app.mega

import androidx.media3.datasource.DataSource

/**
 * Wraps each data source of [upstream] in a [SourceSwitchingDataSource], so MEGA links are
 * streamed through [MegaDataSource].
 */
class WrappedDataSourceFactory(private val upstream: DataSource.Factory) : DataSource.Factory {
    override fun createDataSource(): DataSource = SourceSwitchingDataSource(upstream.createDataSource())
}
