/*
 * Predicate on a period-to-format map entry that is true when the entry's MediaPeriodId no longer
 * has an index in the given Timeline, marking it stale.
 */
package com.valsafen.android.internal.datasource

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId

internal class StalePeriodFilter(private val timeline: Timeline) : (Map.Entry<MediaPeriodId, Format>) -> Boolean{
    override fun invoke(entry: Map.Entry<MediaPeriodId, Format>): Boolean =  timeline.getIndexOfPeriod(entry.key) == C.INDEX_UNSET
}
