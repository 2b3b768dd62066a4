/*
 * Implements the shared base for content players: it tracks audio, video and text track lists and
 * a ready state, and turns ready-state changes into media events through the inherited event
 * dispatcher. Integrations, rendering target, custom surface and invalidation are routed to
 * throwShouldBeHandledAboveContentPlayer instead of being handled here. preloadSource only stores
 * a source and config, and switchToPreloaded later passes them to setSource. reset clears the
 * one-time event flags before dropping the ready state to HAVE_NOTHING, so the next load fires its
 * loaded events again.
 */
package com.valsafen.android.internal.contentplayer

import android.view.Surface

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.texttrack.TextTrackList
import com.valsafen.android.internal.event.CanPlayEvent
import com.valsafen.android.internal.event.CanPlayThroughEvent
import com.valsafen.android.internal.event.LoadedDataEvent
import com.valsafen.android.internal.event.LoadedMetadataEvent
import com.valsafen.android.internal.event.ReadyStateChangeEvent
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.track.AudioTrackList
import com.valsafen.android.internal.track.VideoTrackList
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.dispatcher.EventDispatcher

import java.util.Date

/**
 * An abstract base class for [ContentPlayer]s.
 *
 */
internal abstract class AbstractContentPlayer : EventDispatcher<PlayerEvent<*>>(), ContentPlayer {
    private var invalid = false
    /**
     * Keep LOADEDDATA and LOADEDMETADATA to one dispatch per load; only reset clears them.
     */
    private var loadedDataFired = false
    private var loadedMetadataFired = false
    /**
     * Written by preloadSource and read by switchToPreloaded; neither is cleared after use.
     */
    private var preloadedSource: SourceDescription? = null
    private var preloadedConfig: ValsaFenConfig? = null

    override val audioTracks: AudioTrackList = AudioTrackList()
    override val videoTracks: VideoTrackList = VideoTrackList()
    override val textTracks: TextTrackList = TextTrackList()


    override fun addIntegration(integration: Integration) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Always null here, whatever the type.
     */
    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null
    }

    override var renderingTarget: RenderingTarget
        get() = throwShouldBeHandledAboveContentPlayer()
        set(value) = throwShouldBeHandledAboveContentPlayer()

    override val isInvalid: Boolean
        get() = invalid

    override fun invalidatePlayer(exception: ValsaFenException) {
        throwShouldBeHandledAboveContentPlayer()
    }

    override fun preloadSource(
        source: SourceDescription,
        config: ValsaFenConfig,
    ) {
        preloadedSource = source
        preloadedConfig = config
    }

    override fun removeIntegration(integration: Integration) {
        throwShouldBeHandledAboveContentPlayer()
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Starts at HAVE_NOTHING and changes only through setReadyState.
     */
    private var currentReadyState = ReadyState.HAVE_NOTHING
    override fun getReadyState(): ReadyState = currentReadyState

    fun clearTracks() {
        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
    }

    /**
     * Events follow enum order and fire in a fixed sequence: a jump from HAVE_NOTHING straight to
     * HAVE_ENOUGH_DATA dispatches LOADEDMETADATA, LOADEDDATA, CANPLAY, CANPLAYTHROUGH and then the
     * ready-state change. A drop in state dispatches only the ready-state change, and setting the
     * same state dispatches nothing.
     */
    fun setReadyState(newReadyState: ReadyState) {
        val oldReadyState = currentReadyState
        if (oldReadyState == newReadyState) {
            return
        }

        currentReadyState = newReadyState
        // Guarded by the flag, so falling back below HAVE_METADATA and rising again does not
        // repeat this event until reset.
        if (newReadyState >= ReadyState.HAVE_METADATA && !loadedMetadataFired) {
            dispatchEvent(
                LoadedMetadataEvent(
                    PlayerEventTypes.LOADEDMETADATA,
                    Date(),
                    currentTime,
                ),
            )
            loadedMetadataFired = true
        }
        // Fires once, when readiness first reaches HAVE_CURRENT_DATA.
        if (newReadyState >= ReadyState.HAVE_CURRENT_DATA && !loadedDataFired) {
            dispatchEvent(LoadedDataEvent(PlayerEventTypes.LOADEDDATA, Date(), currentTime))
            loadedDataFired = true
        }
        // readyState rose to HAVE_FUTURE_DATA or higher
        if (oldReadyState < ReadyState.HAVE_FUTURE_DATA && newReadyState >= ReadyState.HAVE_FUTURE_DATA) {
            dispatchEvent(CanPlayEvent(PlayerEventTypes.CANPLAY, Date(), currentTime))
        }
        // readyState rose to HAVE_ENOUGH_DATA
        if (oldReadyState < ReadyState.HAVE_ENOUGH_DATA && newReadyState >= ReadyState.HAVE_ENOUGH_DATA) {
            dispatchEvent(CanPlayThroughEvent(PlayerEventTypes.CANPLAYTHROUGH, Date(), currentTime))
        }

        // Dispatched last, after any milestone events, for every real change of state.
        dispatchEvent(ReadyStateChangeEvent(Date(), currentTime, readyState))
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // Flags are cleared first, so the next rise after HAVE_NOTHING fires the loaded events
        // again.
        loadedDataFired = false
        loadedMetadataFired = false
        setReadyState(ReadyState.HAVE_NOTHING)
        clearTracks()

       // The callback runs synchronously, with a null result.
       callback?.onResult(null)
    }

    override fun destroy(callback: ResultCallback<Void>?) {
        // Ready state and the one-time flags are left as they are; only listeners and tracks are
        // dropped.
        removeAllEventListeners()
        clearTracks()

       callback?.onResult(null)
    }

    override fun switchToPreloaded() {
        // checkNotNull throws IllegalStateException if preloadSource was never called.
        val source = checkNotNull(preloadedSource) { "Preloaded source is null. Did you forget to call preloadSource() before?" }
        val config = checkNotNull(preloadedConfig) { "Preloaded ValsaFenConfig is null. Did you forget to call preloadSource() before?" }
        // Any result of the switch is discarded through ignoreResult.
        setSource(source, config, ::ignoreResult)
    }

    companion object {
        /**
         * Passed as a function reference wherever a result callback is required but unused.
         */
        private fun ignoreResult(void: Void?) = Unit
    }

}
