/*
 * Wraps a BaseRenderer and forwards each Renderer and RendererCapabilities call to it, so a
 * subclass can override single methods such as supportsFormat while the wrapped renderer does all
 * decoding and rendering. The delegate is fixed at construction and held privately. Lifecycle
 * calls (init, enable, start, render, stop, disable, reset, release) reach it in the order the
 * caller issues them, so the delegate's own state checks still apply. Only two calls are not plain
 * pass-throughs: getCapabilities returns this object, and capability-change events are
 * re-addressed to this instance.
 */
package com.valsafen.android.internal.text

import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream

/**
 * A base class for creating renderers that delegate their operations to another
 * [BaseRenderer] instance. This allows encapsulating renderer behavior and
 * modifying or extending it as needed.
 *
 * @constructor Creates a delegating renderer that forwards calls to the given [renderer].
 * @param renderer The underlying [BaseRenderer] instance to delegate operations to.
 */
internal open class DelegatingRenderer(private val renderer: BaseRenderer) : Renderer, RendererCapabilities {
    /**
     * Passes every argument through unchanged. The delegate keeps its own state, stream and
     * offsets, so getState, getStream and getReadingPositionUs below read them back from it.
     */
    override fun enable(configuration: RendererConfiguration, formats: Array<out Format>, stream: SampleStream, positionUs: Long, joining: Boolean, mayRenderStartOfStream: Boolean, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) {
        renderer.enable(configuration, formats, stream, positionUs, joining, mayRenderStartOfStream, startPositionUs, offsetUs, mediaPeriodId)
    }

    /**
     * Must run before enable, as with any renderer. The delegate stores the index, player id and
     * clock, and this wrapper keeps none of them.
     */
    override fun init(index: Int, playerId: PlayerId, clock: Clock) {
         renderer.init(index, playerId, clock)
    }

    override fun replaceStream(formats: Array<out Format>, stream: SampleStream, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) {
        renderer.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun setListener(listener: RendererCapabilities.Listener) {
        // Report capability changes of the delegate as changes of this renderer.
        renderer.setListener { listener.onRendererCapabilitiesChanged(this) }
    }

    override fun setTimeline(timeline: Timeline) {
        renderer.setTimeline(timeline)
    }

    /**
     * Subclasses override this to filter formats before the delegate sees them. Because
     * getCapabilities returns this, the override is what capability checks reach.
     */
    override fun supportsFormat(format: Format): Int {
        return renderer.supportsFormat(format)
    }

    override fun getName(): String {
        return renderer.name
    }

    override fun getTrackType(): Int {
        return renderer.trackType
    }

    override fun getMediaClock(): MediaClock? {
        return renderer.mediaClock
    }

    override fun getState(): Int {
        return renderer.state
    }

    override fun start() {
        renderer.start()
    }

    override fun getStream(): SampleStream? {
        return renderer.stream
    }

    override fun hasReadStreamToEnd(): Boolean {
        return renderer.hasReadStreamToEnd()
    }

    override fun getReadingPositionUs(): Long {
        return renderer.readingPositionUs
    }

    override fun getDurationToProgressUs(positionUs: Long, elapsedRealtimeUs: Long): Long {
        return renderer.getDurationToProgressUs(positionUs, elapsedRealtimeUs)
    }

    override fun setCurrentStreamFinal() {
        renderer.setCurrentStreamFinal()
    }

    override fun isCurrentStreamFinal(): Boolean {
        return renderer.isCurrentStreamFinal
    }

    override fun maybeThrowStreamError() {
        renderer.maybeThrowStreamError()
    }

    override fun resetPosition(positionUs: Long) {
        renderer.resetPosition(positionUs)
    }

    override fun setPlaybackSpeed(currentPlaybackSpeed: Float, targetPlaybackSpeed: Float) {
        renderer.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed)
    }

    override fun enableMayRenderStartOfStream() {
        renderer.enableMayRenderStartOfStream()
    }

    /**
     * All decoding and output happen inside the delegate, and this wrapper adds no work per render
     * call.
     */
    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        renderer.render(positionUs, elapsedRealtimeUs)
    }

    override fun isReady(): Boolean {
        return renderer.isReady
    }

    override fun isEnded(): Boolean {
        return renderer.isEnded
    }

    override fun stop() {
        renderer.stop()
    }

    override fun disable() {
        renderer.disable()
    }

    override fun reset() {
        renderer.reset()
    }

    override fun release() {
        renderer.release()
    }

    override fun handleMessage(what: Int, `object`: Any?) {
        renderer.handleMessage(what, `object`)
    }

    override fun supportsMixedMimeTypeAdaptation(): Int {
        return renderer.supportsMixedMimeTypeAdaptation()
    }

    /**
     * Undoes setListener by clearing the wrapping lambda that the delegate holds.
     */
    override fun clearListener() {
        renderer.clearListener()
    }

    /**
     * Returning this rather than the delegate keeps subclass overrides of supportsFormat and
     * supportsMixedMimeTypeAdaptation in effect. For example, a format the delegate accepts can
     * still be reported here as unsupported.
     */
    override fun getCapabilities(): RendererCapabilities {
        return this
    }

}
