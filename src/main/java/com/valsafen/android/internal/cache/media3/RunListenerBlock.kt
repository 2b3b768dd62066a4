/*
 * Applies a caller-supplied non-suspending lambda to the listener, running it once on the current
 * coroutine.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun runListenerBlock(
    block: (listener: SourceCacher.EventsListener) -> Unit,
    listener: SourceCacher.EventsListener
) {
    block(listener)
}
