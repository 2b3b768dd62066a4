package com.valsafen.android.internal.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.core.player.BasicContentPlayer
import com.valsafen.android.internal.event.EventDispatcherWithAll
import com.valsafen.android.internal.mediatracklist.AudioTrackList
import com.valsafen.android.internal.mediatracklist.VideoTrackList
import com.valsafen.android.internal.texttracklist.TextTrackList

/**
 * Player for a single piece of content. It adds track lists, integrations, preloading and an
 * invalid state to the basic player, and dispatches PlayerEvent instances to listeners.
 */
internal interface ContentPlayer : BasicContentPlayer, EventDispatcherWithAll<PlayerEvent<*>> {

    /**
     * Renders onto a Surface that the caller supplies. The width and height of that surface are
     * passed in together with it.
     */
    fun setCustomSurface(surface: Surface, width: Int, height: Int)

    /**
     * The rendering target of this [ContentPlayer].
     */
    var renderingTarget: RenderingTarget?

    /**
     * Get the [VideoTrackList] for this [ContentPlayer]
     */
    val videoTracks: VideoTrackList

    /**
     * Get the [AudioTrackList] for this [ContentPlayer]
     */
    val audioTracks: AudioTrackList

    /**
     * Get the [TextTrackList] for this [ContentPlayer]
     */
    val textTracks: TextTrackList

    /**
     * Add integration
     */
    fun addIntegration(integration: Integration)

    /**
     * Remove integration
     */
    fun removeIntegration(integration: Integration)

    /**
     * Get attached integration
     */
    fun getIntegration(integrationType: IntegrationType): Integration?

    /**
     * Switches to the source preloaded with [preloadSource].
     */
    fun switchToPreloaded()

    /**
     * Preloads a [SourceDescription] to be switched to with [switchToPreloaded].
     */
    fun preloadSource(source: SourceDescription, config: ValsaFenConfig)

    /**
     * Put player in invalid state.
     */
    fun invalidatePlayer(exception: ValsaFenException)

    /**
     * Returns whether player is in invalid state.
     */
    val isInvalid: Boolean
}
