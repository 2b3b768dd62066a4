/*
 * Event for a player source change, carrying a possibly null source description and an optional
 * playback pipeline under the SOURCECHANGE type.
 */
package com.valsafen.android.internal.event

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SourceChangeEvent
import com.valsafen.android.api.source.PlaybackPipeline
import com.valsafen.android.api.source.SourceDescription

import java.util.Date

/**
 * Date defaults to construction time.
 */
internal class SourceChangeEventImpl(
    date: Date = Date(),
    override val source: SourceDescription?,
    override val playbackPipeline: PlaybackPipeline? = null,
) : BaseEvent<SourceChangeEvent>(PlayerEventTypes.SOURCECHANGE, date), SourceChangeEvent
