/*
 * Metadata entry carrying one TimeCode inside a Media3 Metadata object.
 */
package com.valsafen.android.internal.metadata2

import androidx.media3.common.Metadata

class TimeCodeEntry(val timeCode: TimeCode) : Metadata.Entry
