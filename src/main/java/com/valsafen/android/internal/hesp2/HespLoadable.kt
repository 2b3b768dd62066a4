/*
 * Opens a data source on one spec and feeds it to an extractor until the extractor stops returning
 * RESULT_CONTINUE or the load is canceled. cancelLoad may run on a different thread from load, so
 * the two share a volatile flag. Transfer events reach the supplied listener through the stats
 * wrapper.
 */
package com.valsafen.android.internal.hesp2

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.StatsDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.PositionHolder

class HespLoadable(
    dataSourceFactory: DataSource.Factory,
    val dataSpec: DataSpec,
    private val extractor: Extractor,
    transferListener: TransferListener,
    val trackFormat: Format,
    val trackSelection: ExoTrackSelection,
    val dataType: @C.DataType Int
) : Loader.Loadable {

    @Volatile
    private var loadCanceled = false

    val dataSource: StatsDataSource = StatsDataSource(dataSourceFactory.createDataSource())
    val loadTaskId: Long = LoadEventInfo.getNewId()

    init {
        dataSource.addTransferListener(transferListener)
    }

    override fun load() {
        try {
            // The length returned by open bounds the input, and the input starts at the spec's
            // position so extractor offsets match the stream.
            val input = DefaultExtractorInput(dataSource, dataSpec.position, dataSource.open(dataSpec))
            val positionHolder = PositionHolder()
            var result: Int = Extractor.RESULT_CONTINUE
            // Any result other than RESULT_CONTINUE, including RESULT_SEEK, ends the loop; a seek
            // request is not followed here.
            while (!loadCanceled && result == Extractor.RESULT_CONTINUE) {
                result = extractor.read(input, positionHolder)
            }
        } finally {
            // Runs on success, cancel or exception, so the source is closed on every path.
            DataSourceUtil.closeQuietly(dataSource)
        }
    }

    override fun cancelLoad() {
        loadCanceled = true
    }

}
