/*
 * Supplies HLS with data sources that tag each opened DataSpec with the requested data type,
 * leaving the track type unknown and the bandwidth flag false unless metadata already on the
 * DataSpec sets them.
 */
package com.valsafen.android.internal.datasource

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.HlsDataSourceFactory

@OptIn(UnstableApi::class)
internal class MetadataHlsDataSourceFactory(private val dataSourceFactory: DataSource.Factory) :
    HlsDataSourceFactory {
    override fun createDataSource(dataType: Int): DataSource {
        val dataSource = dataSourceFactory.createDataSource()
        val metadata = DataSpecMetadata(dataType)
        return MetadataDataSource(dataSource, metadata)
    }
}
