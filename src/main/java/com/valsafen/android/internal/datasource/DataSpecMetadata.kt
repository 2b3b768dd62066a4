package com.valsafen.android.internal.datasource

import androidx.media3.common.C

/**
 * Class for propagating metadata in [DataSpec.customData] across [DataSource]s.
 */
internal data class DataSpecMetadata(
    val dataType: Int = C.DATA_TYPE_UNKNOWN,
    val trackType: Int = C.TRACK_TYPE_UNKNOWN,
    val useForBandwidthMeasurement: Boolean = false
) {

    /**
     * Returns new [DataSpecMetadata] combining the current values with the passed values,
     * taking the passed values wherever they are set (not [C.DATA_TYPE_UNKNOWN],
     * [C.TRACK_TYPE_UNKNOWN]).
     */
    fun merge(other: DataSpecMetadata): DataSpecMetadata {
        // dataType and trackType fall back to this instance only where other's value is unknown.
        // The flag is ORed, so once true it stays true through any chain of merges.
        return DataSpecMetadata(
            dataType = if (other.dataType == C.DATA_TYPE_UNKNOWN) dataType else other.dataType,
            trackType = if (other.trackType != C.TRACK_TYPE_UNKNOWN) other.trackType else trackType,
            useForBandwidthMeasurement = other.useForBandwidthMeasurement || useForBandwidthMeasurement,
        )
    }
}
