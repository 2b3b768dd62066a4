/*
 * Wraps another ContentPlayer and delegates nearly every call to whatever player is currently
 * assigned. When event forwarding is on, the constructor registers one listener on the wrapped
 * player. That listener re-dispatches each event from this object unless
 * handleForwardedPlayerEvent returns true. Track lists are captured once when the object is
 * constructed. Destroying marks the wrapper destroyed, removes its own listeners and detaches the
 * forwarding listener. This happens either right away or after the wrapped player finishes its own
 * destroy.
 */
package com.valsafen.android.internal.contentplayer

import android.view.Surface

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.texttrack.TextTrackList
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.mediatrack.AudioTrackList
import com.valsafen.android.internal.mediatrack.VideoTrackList
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.dispatcher.EventDispatcher2

import java.util.Date

public open class ForwardingContentPlayer : EventDispatcher2<PlayerEvent<*>>, ContentPlayer {

    /**
     * Tracks are copied from the player given to the constructor. Assigning a new player does not
     * refresh them or move the forwarding listener.
     */
    public var player: ContentPlayer

    /**
     * Fixed at construction. finishDestroy reads it to decide whether there is a forwarding
     * listener to detach.
     */
    private val forwardEvents: Boolean

    /**
     * Created once and stored, so the same listener object is passed to add on construction and to
     * remove on destroy. Inside the lambda, this refers to the forwarding player.
     */
    public val forwardPlayerEvent: @JvmSuppressWildcards EventListener<PlayerEvent<*>> =
        EventListener<PlayerEvent<*>> {
            onForwardedPlayerEvent(this, it)
        }

    private val audioTracks: AudioTrackList
    private val videoTracks: VideoTrackList
    private val textTracks: TextTrackList

    /**
     * Only finishDestroy sets this flag, and nothing here clears it.
     */
    public var isDestroyed: Boolean = false
        private set

    /**
     * Throws IllegalStateException with the given message once destroy has completed.
     */
    public fun checkNotDestroyed() {
        check(!isDestroyed) { "Must not be destroyed" }
    }

    // CONSTRUCTORS

    public constructor(player: ContentPlayer, forwardEvents: Boolean = true) {
        this.player = player
        this.forwardEvents = forwardEvents

        // With forwarding turned off, events from the wrapped player never reach listeners
        // registered on this object.
        if (forwardEvents) {
            player.addAllEventListener(forwardPlayerEvent)
        }

        // The track list objects are read once here, and every later getter returns these same
        // objects.
        audioTracks = player.audioTracks
        videoTracks = player.videoTracks
        textTracks = player.textTracks
    }

    public val isForwardEvents: Boolean get() = forwardEvents

    private companion object {
        /**
         * Subclasses can consume an event by returning true; otherwise it is dispatched
         * synchronously to this object's listeners.
         */
        private fun onForwardedPlayerEvent(forwarder: ForwardingContentPlayer, event: PlayerEvent<*>) {
            if (forwarder.handleForwardedPlayerEvent(event)) {
                return
            }
            forwarder.dispatchEventSync(event)
        }

        /**
         * The parameter v is the wrapped player's result and is ignored. The caller's callback
         * always receives null.
         */
        private fun finishDestroy(
            forwarder: ForwardingContentPlayer,
            callback: ResultCallback<Void>?,
            v: Void?
        ) {
            forwarder.isDestroyed = true

            forwarder.removeAllEventListeners()
            if (forwarder.forwardEvents) {
                // Removes the listener from the currently assigned player, which might not be the
                // one it was added to in the constructor.
                forwarder.player.removeAllEventListener(forwarder.forwardPlayerEvent)
            }
            callback?.onResult(null)
        }
    }

    /**
     * Returns false by default, so every event is forwarded unless a subclass overrides this.
     */
    public open fun handleForwardedPlayerEvent(event: PlayerEvent<*>): Boolean {
        return false
    }

    // TRACKS

    public override fun getAudioTracks(): AudioTrackList = audioTracks

    public override fun getVideoTracks(): VideoTrackList = videoTracks

    public override fun getTextTracks(): TextTrackList = textTracks

    /**
     * The wrapped player's current state.
     */
    public override fun isInvalid(): Boolean = player.isInvalid

    // INTEGRATION

    public override fun addIntegration(integration: Integration) {
        player.addIntegration(integration)
    }

    public override fun getIntegration(integrationType: IntegrationType): Integration? {
        return player.getIntegration(integrationType)
    }

    public override fun removeIntegration(integration: Integration) {
        player.removeIntegration(integration)
    }

    /**
     * This comment's text carries no other change; invalidation applies only to the wrapped
     * player.
     */
    public override fun invalidatePlayer(exception: ValsaFenException) {
        // Only the wrapped player is invalidated; isInvalid() reads its state.
        player.invalidatePlayer(exception)
    }

    // SOURCE

    public override fun setSource(description: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        // The caller's callback is handed straight to the wrapped player, so its timing and result
        // come from that player.
        player.setSource(description, config, callback)
    }

    public override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        player.preloadSource(source, config)
    }

    public override fun switchToPreloaded() {
        player.switchToPreloaded()
    }

    public override fun getSource(): SourceDescription? {
        return player.source
    }

    // PLAYER PROPERTIES

    public override fun setPreload(preload: PreloadType) {
        player.preload = preload
    }

    public override fun getPreload(): PreloadType {
        return player.preload
    }

    public override fun play() {
        player.play()
    }

    public override fun pause() {
        player.pause()
    }

    public override fun isPaused(): Boolean {
        return player.isPaused
    }

    public override fun isEnded(): Boolean {
        return player.isEnded
    }

    public override fun setCurrentTime(time: Double) {
        player.currentTime = time
    }

    public override fun getCurrentTime(): Double {
        return player.currentTime
    }

    public override fun setCurrentProgramDateTime(date: Date?) {
        player.setCurrentProgramDateTime(date)
    }

    public override fun getCurrentProgramDateTime(): Date? {
        return player.currentProgramDateTime
    }

    public override fun getDuration(): Double {
        return player.duration
    }

    public override fun getReadyState(): ReadyState {
        return player.readyState
    }

    public override fun getBuffered(): TimeRanges {
        return player.buffered
    }

    public override fun getPlayed(): TimeRanges {
        return player.played
    }

    public override fun getSeekable(): TimeRanges {
        return player.seekable
    }

    /**
     * Reads the seeking state from the wrapped player; this wrapper does not track seeking itself.
     */
    public override fun isSeeking(): Boolean {
        return player.isSeeking
    }

    public override fun setPlaybackRate(playbackRate: Double) {
        player.setPlaybackRate(playbackRate)
    }

    public override fun getPlaybackRate(): Double {
        return player.playbackRate
    }

    public override fun setVolume(volume: Double) {
        player.volume = volume
    }

    public override fun getVolume(): Double {
        return player.volume
    }

    public override fun setMuted(muted: Boolean) {
        player.isMuted = muted
    }

    public override fun isMuted(): Boolean {
        return player.isMuted
    }

    // HESP PROPERTIES

    public override fun setAspectRatio(aspectRatio: AspectRatio) {
        player.setAspectRatio(aspectRatio)
    }

    public override fun getVideoWidth(): Int {
        return player.videoWidth
    }

    public override fun getVideoHeight(): Int {
        return player.videoHeight
    }

    public override fun getAbr(): Abr {
        return player.abr
    }

    public override fun getHespApi(): HespApi {
        return player.hespApi
    }

    // ERROR DESCRIPTION

    public override fun getError(): String? {
        return player.error
    }

    // RESET

    public override fun reset(callback: ResultCallback<Void>?) {
        // Resets only the wrapped player and leaves isDestroyed and this object's listeners
        // untouched.
        player.reset(callback)
    }

    // DESTROY

    public final override fun destroy(callback: ResultCallback<Void>?) {
        // Final, so subclasses change destroy behaviour through the two-argument overload instead.
        destroy(false, callback)
    }

    public open fun destroy(immediate: Boolean = false, callback: ResultCallback<Void>?) {
        // Inside its own initializer the local name is not yet in scope, so callback here refers
        // to the caller's parameter, and the wrapper passes it on to finishDestroy.
        val callback = ResultCallback<Void> {
            finishDestroy(this, callback, it)
        }
        // In immediate mode the wrapper finishes at once and the wrapped player is not destroyed.
        // For example, destroy(true, cb) sets isDestroyed and calls cb before returning.
        if (immediate) {
            callback.onResult(null)
        }
        else {
            // Otherwise the wrapper is marked destroyed only once the wrapped player's destroy
            // calls back, so isDestroyed stays false until then.
            player.destroy(callback)
        }
    }

    // SURFACE / METRICS / LATENCY

    override fun getRenderingTarget(): RenderingTarget = player.renderingTarget

    /**
     * The rendering target is stored only in the wrapped player, and so is the surface set below.
     */
    override fun setRenderingTarget(renderingTarget: RenderingTarget) {
        player.renderingTarget = renderingTarget
    }

    override fun getSurface(): Surface? = player.surface

    override fun setSurface(surface: Surface?) {
        player.surface = surface
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        player.setCustomSurface(surface, width, height)
    }

    override fun getMetrics(): Metrics = player.metrics

    override fun getLatencyManager(): LatencyManager = player.latencyManager

}
