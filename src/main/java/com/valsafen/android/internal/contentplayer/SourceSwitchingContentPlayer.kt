/*
 * Wraps one replaceable content player inside BasePlayer, starting with a DummyContentPlayer. The
 * wrapped player is swapped when a source needs a different factory. setSource resets first; only
 * inside the reset callback does it pick a factory and pass the source down to super.
 * swapContentPlayer carries preload, playback rate, volume and mute across, rewires the surface
 * controller and destroys the old player. Invalidation installs an InvalidatedContentPlayer and
 * reports the error, while surfaces and the rendering target live in the video surface controller.
 */
package com.valsafen.android.internal.contentplayer

import android.content.Context
import android.view.Surface

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.core.player.BasicContentPlayer
import com.valsafen.android.internal.datasource.Media3Player.Media3PlayerFactory
import com.valsafen.android.internal.event.ErrorEvent
import com.valsafen.android.internal.invalidplayer.InvalidatedContentPlayer
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.surface.VideoSurfaceController
import com.valsafen.android.internal.util.ResultCallback

import java.util.Date

/**
 * A [BasePlayer] that switches between various [ContentPlayer] implementations.
 *
 */
internal class SourceSwitchingContentPlayer(
    private val context: Context,
    private val viewsHolder: VideoSurfaceController,
    private val config: ValsaFenConfig,
    private val lifecycleManager: AppLifecycleTracker,
    private val network: DefaultNetwork,
    private val contentPlayerRegistry: ContentPlayerFactoryRegistry,
) : BasePlayer(DummyContentPlayer()) {

    /**
     * Records the factory behind the current player, for comparison in selectContentPlayer; the
     * dummy factory matches the DummyContentPlayer passed to BasePlayer.
     */
    private var currentContentPlayerFactory: ContentPlayerFactory = DummyContentPlayer.DummyContentPlayerFactory

    override fun addIntegration(integration: Integration) {
        throwIntegrationsShouldBeHandledAboveBasePlayer()
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null
    }

    override fun invalidatePlayer(exception: ValsaFenException) {
        // Later calls are ignored, so only the first exception is installed and reported.
        if (isInvalid) return
        // A later selectContentPlayer sees a mismatch with this factory and builds a new player.
        currentContentPlayerFactory = InvalidatedContentPlayer.InvalidatedContentPlayerFactory
        swapContentPlayer(InvalidatedContentPlayer(context, exception, viewsHolder))
        dispatchEvent(ErrorEvent(Date(), exception))
    }

    override fun preloadSource(
        source: SourceDescription,
        config: ValsaFenConfig,
    ) {
        // A player is chosen only while the dummy is still in place; otherwise the existing player
        // takes the preload even if another factory would suit the source.
        if (currentContentPlayer() is DummyContentPlayer) {
            selectContentPlayer(source)
        }
        currentContentPlayer().preloadSource(source, config)
    }

    override fun removeIntegration(integration: Integration) {
        throwIntegrationsShouldBeHandledAboveBasePlayer()
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        viewsHolder.setAspectRatio(aspectRatio)
        super.setAspectRatio(aspectRatio)
    }

    override var renderingTarget: RenderingTarget
        get() = viewsHolder.renderingTarget
        set(value) {
            // Once invalid, rendering target changes are dropped.
            if (isInvalid) return
            viewsHolder.renderingTarget = value
        }

    override fun setSource(
        description: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?,
    ) {
        // Selection and the super call run only when reset invokes its callback.
        reset {
            // only set source after the reset has completed
            selectContentPlayer(description)
            super.setSource(description, config, callback)
        }
    }

    fun selectContentPlayer(source: SourceDescription?) {
        if (source == null) {
            return
        }
        // Determine if we need a new ContentPlayer
        val newFactory = contentPlayerRegistry.getSupportedFactory(source) ?: Media3PlayerFactory
        val currentFactory = currentContentPlayerFactory
        // FMP4 always gets a fresh player, so two FMP4 sources in a row create two players from
        // the same factory.
        val needsNewContentPlayer = newFactory != currentFactory || newFactory.contentPlayerType == ContentPlayerType.FMP4
        if (!needsNewContentPlayer) {
            return
        }

        // Different ContentPlayer is required
        currentContentPlayerFactory = newFactory
        val newContentPlayer =
            newFactory.createPlayer(context, viewsHolder, config, lifecycleManager, network)
        swapContentPlayer(newContentPlayer)
    }

    /**
     * Order matters here. Settings are read from the old player before the swap, and the
     * controller is detached before swapPlayer so it never points at two players. The old player
     * is destroyed only after the new one is attached, and the saved settings are applied last.
     */
    fun swapContentPlayer(newContentPlayer: ContentPlayer) {
        val oldContentPlayer: BasicContentPlayer = currentContentPlayer()
        val preload: PreloadType = oldContentPlayer.preload
        val playbackRate = oldContentPlayer.playbackRate
        val volume = oldContentPlayer.volume
        val muted = oldContentPlayer.isMuted

        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
        viewsHolder.setContentPlayer(null)
        swapPlayer(newContentPlayer)
        viewsHolder.setContentPlayer(newContentPlayer)
        oldContentPlayer.destroy(null)

        newContentPlayer.preload = preload
        newContentPlayer.playbackRate = playbackRate
        newContentPlayer.volume = volume
        newContentPlayer.isMuted = muted
    }

    override fun getSurface(): Surface? {
        return viewsHolder.surface
    }

    /**
     * Surfaces come from viewsHolder, as getSurface shows.
     */
    override fun setSurface(surface: Surface?) {
        // noop
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        if (isInvalid) return
        viewsHolder.setCustomSurface(surface, width, height)
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // The shutter is added and the overlay cleared before the wrapped player resets.
        viewsHolder.addShutter()
        viewsHolder.overlay.clear()
        super.reset(callback)
    }

    override fun switchToPreloaded() {
        // This calls the current player directly, so no reset and no new player selection take
        // place here.
        currentContentPlayer().switchToPreloaded()
    }
}
