/*
 * Wraps a DataSource so that each open call attaches a DataSpecMetadata as the DataSpec's custom
 * data. Reads, URI, headers, listeners and close pass straight to the wrapped source. Its Factory
 * copies its three mutable settings into a new metadata object for every data source it creates.
 */
package com.valsafen.android.internal.datasource

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * A [DataSource] with metadata that can be propagated using 'customData' across [DataSource]s,
 * e.g. for propagating metadata from a playlist [DataSource] to a chunk [DataSource].
 */
internal class MetadataDataSource(
    private val dataSource: DataSource,
    private val metadata: DataSpecMetadata,
) : DataSource {

    override fun addTransferListener(transferListener: TransferListener) {
        dataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val existingMetadata = dataSpec.customData as? DataSpecMetadata
        // Metadata already on the DataSpec, e.g. from an outer wrapper, is merged with this
        // source's values, which take priority where set, and the bandwidth flag is true if either
        // is: existing TRACK_TYPE_VIDEO plus own DATA_TYPE_MEDIA with unknown track type gives
        // DATA_TYPE_MEDIA and TRACK_TYPE_VIDEO. Custom data of any other type is replaced.
        val newMetadata = existingMetadata?.merge(metadata) ?: metadata
        val dataSpecWithMetadata = dataSpec.buildUpon()
            .setCustomData(newMetadata)
            .build()
        return dataSource.open(dataSpecWithMetadata)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return dataSource.read(buffer, offset, length)
    }

    override fun getUri(): Uri? {
        return dataSource.uri
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return dataSource.responseHeaders
    }

    override fun close() {
        dataSource.close()
    }

    class Factory(private val dataSourceFactory: DataSource.Factory) : DataSource.Factory {
        var dataType: Int = C.DATA_TYPE_UNKNOWN
        var trackType: Int = C.TRACK_TYPE_UNKNOWN
        var useForBandwidthMeasurement: Boolean = false

        override fun createDataSource(): MetadataDataSource {
            val dataSource = dataSourceFactory.createDataSource()
            val metadata = DataSpecMetadata(
                dataType,
                trackType,
                useForBandwidthMeasurement,
            )
            return MetadataDataSource(dataSource, metadata)
        }
    }

}
