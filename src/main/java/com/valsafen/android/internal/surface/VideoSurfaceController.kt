/*
 * Chooses and swaps the view that renders video inside contentPlayerContainer and hands the
 * resulting Surface to the current BasicContentPlayer. The container keeps the video view at index
 * 0, a transparent overlay above it for drawables, and the shutter view above both while it is
 * added. TextureView and SurfaceHolder callbacks set `surface` and push it to the player as
 * surfaces appear and disappear. On Q and later, SURFACE_CONTROL makes the player draw into a
 * Surface built from this class's own SurfaceControl, which is reparented under the SurfaceView's
 * control as that surface comes and goes. A dummy player gets a plain black view instead of any
 * video view.
 */
package com.valsafen.android.internal.surface

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceControl
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.core.player.BasicContentPlayer
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.commonutils.ThreadUtil
import com.valsafen.android.internal.dummy.DummyContentPlayer
import com.valsafen.android.internal.view.AspectRatioView

/**
 * Controls the view that renders the video (chosen by the rendering target), the drawable
 * overlay and the "Shutter" view.
 *
 * Also controlling which surface the current BasicContentPlayer should use.
 */
internal class VideoSurfaceController(
    private val context: Context,
    private val contentPlayerContainer: FrameLayout,
    private val playerId: Int? = null,
) : TextureView.SurfaceTextureListener, SurfaceHolder.Callback {

    private var contentPlayer: BasicContentPlayer? = null

    // surface handed to the content player
    var surface: Surface? = null
        private set
    /**
     * Non-null only on Q and later while SURFACE_CONTROL is in use; its presence switches the
     * SurfaceHolder callbacks from handing out the holder's surface to reparenting.
     */
    private var surfaceControl: SurfaceControl? = null
    // The black view shown for a dummy player, until a real player or a new target replaces it.
    private var dummyView: View? = null

    var renderingTarget: RenderingTarget = RenderingTarget.SURFACE_VIEW
        private set
    private var aspectRatioView: AspectRatioView
    private val overlayLayout: FrameLayout

    private var shutterView: View
    private val drawableOverlay: DrawableOverlay

    /**
     * The video view is added before the overlay, so the overlay is drawn on top; later swaps
     * insert the video view at index 0 to keep that order.
     */
    init {
        aspectRatioView = createAspectRatioView(context, renderingTarget, playerId)
        contentPlayerContainer.addView(aspectRatioView.view)
        overlayLayout = FrameLayout(context).also {
            it.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            it.setBackgroundColor(Color.TRANSPARENT)
        }
        contentPlayerContainer.addView(overlayLayout)
        shutterView = createShutterView()
        drawableOverlay = DrawableOverlay(overlayLayout)
    }

    /**
     * Rebinding on each call keeps the overlay tied to whichever video view is current after
     * target switches.
     */
    fun getOverlay(): DrawableOverlay {
        val view = aspectRatioView.view
        drawableOverlay.update(view)
        return drawableOverlay
    }

    fun getWidth(): Int {
        return aspectRatioView.viewWidth
    }

    fun getHeight(): Int {
        return aspectRatioView.viewHeight
    }

    fun addView(view: View) {
        // Only add if the view has no ViewGroup parent.
        if (view.parent !is ViewGroup) {
            contentPlayerContainer.addView(view)
        }
    }

    fun clearSurface() {
        logDebug { "Clear surface: $surface" }
        surface?.let { SurfaceCleaner().clean(it) }
    }

    // TextureView rendering target callbacks
    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture, width: Int, height: Int
    ) {
        logDebug { "TextureView - onSurfaceTextureAvailable" }
        // The TextureView path wraps the SurfaceTexture in a new Surface owned here, which is why
        // the destroy callback releases it.
        surface = Surface(surfaceTexture)
        contentPlayer?.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        logDebug { "TextureView - onSurfaceTextureSizeChanged" }
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        logDebug { "TextureView - onSurfaceTextureDestroyed" }
        val destroyedSurface = surface
        surface = null
        contentPlayer?.setSurface(surface)
        // The Surface made in onSurfaceTextureAvailable is released once the player has let go.
        destroyedSurface?.release()
        // Returning true lets the TextureView release its SurfaceTexture itself once this callback
        // returns.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    fun removeView(view: View) {
        contentPlayerContainer.removeView(view)
    }

    fun setAspectRatio(aspectRatio: AspectRatio) {
        // The check reads state on the calling thread, while the change itself runs on the main
        // thread through runOrPost.
        if (aspectRatioView.aspectRatio == aspectRatio) {
            return
        }
        ThreadUtil.createMainThreadUtil().runOrPost {
            aspectRatioView.setAspectRatio(aspectRatio)
        }
    }

    fun setRenderingTarget(renderingTarget: RenderingTarget) {
        if (this.renderingTarget == renderingTarget) {
            return
        }
        if (renderingTarget == RenderingTarget.CUSTOM) {
            Log.w(TAG_SURFACE, "IGNORE: Setting RenderingTarget to CUSTOM can only be done by calling `Player#setCustomSurface(Surface surface, int width, int height)`.")
            return
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (renderingTarget == RenderingTarget.SURFACE_CONTROL) {
                // The new surface reaches the player before the view switch, so the new
                // SurfaceView's surfaceCreated reparents the control instead of overwriting
                // `surface`.
                createSurfaceControl()
            } else {
                surfaceControl?.let {
                    // The surface made from the control is taken from the player and released too.
                    contentPlayer?.setSurface(null)
                    surface?.release()
                    surface = null
                }
                surfaceControl?.release()
                surfaceControl = null
            }
        }
        switchRenderingTarget(renderingTarget)
    }

    //dealing with SURFACE_VIEW rendering targets
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        logDebug { "SurfaceView - surfaceChanged: $width x $height" }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A size change reparents again so the control's buffer size follows the SurfaceView's
            // new dimensions.
            surfaceControl?.let {
                reparentSurfaceControl(aspectRatioView as? SurfaceViewAspectRatioView)
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        logDebug { "SurfaceView - surfaceCreated" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && surfaceControl != null) {
            reparentSurfaceControl(aspectRatioView as? SurfaceViewAspectRatioView)
        } else {
            surface = holder.surface
            contentPlayer?.setSurface(surface)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        logDebug { "SurfaceView - surfaceDestroyed" }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && surfaceControl != null) {
            // The control is detached and hidden, but its Surface stays with the player, so
            // playback keeps a target while the SurfaceView is gone.
            reparentSurfaceControl(null)
        } else {
            surface = null
            contentPlayer?.setSurface(surface)
        }
    }

    /**
     * The old player is always unset first, so two players never hold the same surface at once.
     */
    fun setContentPlayer(contentPlayer: BasicContentPlayer?) {
        // Unset on the old content player
        this.contentPlayer?.setSurface(null)

        // Dummy case
        if (contentPlayer is DummyContentPlayer) {
            // Callbacks are detached so the hidden video view can no longer hand a surface to the
            // dummy player.
            detachAspectRatioView(aspectRatioView)
            surface = null
            this.contentPlayer = contentPlayer
            val view = FrameLayout(context)
            view.setBackgroundColor(Color.BLACK)
            // If a black view is already shown it is replaced; otherwise the video view is the one
            // taken out.
            swapContentViews(dummyView ?: aspectRatioView.view, view)
            dummyView = view
            return
        }

        // After a dummy player, a new video view for the current target replaces the black view,
        // and its callbacks hand the surface to the new player.
        if (dummyView != null) {
            // switchRenderingTarget also clears dummyView, so this runs once per return from a
            // dummy player.
            switchRenderingTarget(renderingTarget)
        }

        // Set on the new content player
        this.contentPlayer = contentPlayer
        // After a dummy player `surface` is null, so the new player receives its surface later
        // from the new view's create callback.
        this.contentPlayer?.setSurface(surface)
        this.contentPlayer?.setAspectRatio(aspectRatioView.aspectRatio)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Called even without a control; reparentSurfaceControl returns at once when
            // surfaceControl is null.
            reparentSurfaceControl(aspectRatioView as? SurfaceViewAspectRatioView)
        }
    }

    fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        // A fresh CustomAspectRatioView is created on every call, even when CUSTOM is already the
        // target.
        switchRenderingTarget(RenderingTarget.CUSTOM)
        (aspectRatioView as CustomAspectRatioView).setViewSize(width, height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // renderingTarget is CUSTOM at this point, so any existing SurfaceControl is released
            // here.
            if (renderingTarget != RenderingTarget.SURFACE_CONTROL) {
                surfaceControl?.release()
                surfaceControl = null
            }
        }
        this.surface = surface
        contentPlayer?.setSurface(surface)
    }

    private fun createSurfaceControl() {
        // The buffer starts at 0x0 and gets its real size when reparentSurfaceControl copies the
        // SurfaceView's dimensions.
        val surfaceControl = SurfaceControl.Builder()
            .setName("THEO_SurfaceControl")
            .setBufferSize(0, 0)
            .build()

        surface = Surface(surfaceControl)
        contentPlayer?.setSurface(surface)
        this.surfaceControl = surfaceControl
    }

    /**
     * Carries content size and aspect ratio over, so a target switch does not reset scaling.
     */
    private fun copyAspectRatioState(source: AspectRatioView, target: AspectRatioView) {
        target.setContentSize(source.contentWidth, source.contentHeight)
        target.setAspectRatio(source.aspectRatio)
    }

    fun setSize(width: Int, height: Int) {
        if (aspectRatioView.contentWidth == width && aspectRatioView.contentHeight == height) {
            return
        }
        ThreadUtil.createMainThreadUtil().runOrPost {
            aspectRatioView.setContentSize(width, height)
        }
    }

    fun addShutter() {
        addView(shutterView)
    }

    fun removeShutter() {
        removeView(shutterView)
    }

    private fun detachAspectRatioView(view: AspectRatioView){
        if (view is TextureViewAspectRatioView) {
            view.surfaceTextureListener = null
        } else if (view is SurfaceViewAspectRatioView) {
            view.holder.removeCallback(this)
        }
    }

    /**
     * Example: a 1920x1080 SurfaceView makes the control its child with a 1920x1080 buffer, shown;
     * null gives no parent, a 0x0 buffer and hidden.
     */
    private fun reparentSurfaceControl(surfaceView: SurfaceViewAspectRatioView?) {
        val control = surfaceControl ?: return

        val parent = surfaceView?.surfaceControl
        val width = surfaceView?.viewWidth ?: 0
        val height = surfaceView?.viewHeight ?: 0
        val visible = surfaceView != null

        SurfaceControl.Transaction()
            .reparent(control, parent)
            .setBufferSize(control, width, height)
            .setVisibility(control, visible)
            .apply()
    }

    private fun switchRenderingTarget(renderingTarget: RenderingTarget) {
        val newAspectRatioView = createAspectRatioView(context, renderingTarget, playerId)

        // The old view is detached before removal, so its destroy callbacks no longer reach this
        // controller and `surface` keeps its value until the new view's create callback replaces
        // it.
        detachAspectRatioView(aspectRatioView)
        copyAspectRatioState(aspectRatioView, newAspectRatioView)

        // A dummy player's black view is the one shown, if there is one.
        swapContentViews(dummyView ?: aspectRatioView.view, newAspectRatioView.view)
        dummyView = null
        // Target and view are updated only after the swap, so the old view is still reachable when
        // it is removed.
        this.renderingTarget = renderingTarget
        this.aspectRatioView = newAspectRatioView
        drawableOverlay.update(newAspectRatioView.view)
    }

    private fun swapContentViews(oldView: View?, newView: View?) {
        // Remove the old view.
        if (oldView != null) contentPlayerContainer.removeView(oldView)

        // Add new view but maintain the z-ordering by always adding it at the bottom.
        if (newView != null) contentPlayerContainer.addView(newView, 0)

        // Asks the container to measure and redraw after the child list has changed.
        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()
    }

    /**
     * Any target other than TEXTURE_VIEW and CUSTOM, SURFACE_CONTROL included, gets a SurfaceView,
     * whose holder callbacks drive both the plain and the reparenting paths.
     */
    private fun createAspectRatioView(context: Context, target: RenderingTarget, id: Int?): AspectRatioView {
        return when (target) {
            RenderingTarget.TEXTURE_VIEW -> {
                val textureView = TextureViewAspectRatioView(context)
                id?.let { textureView.id = it }
                textureView.surfaceTextureListener = this
                textureView
            }
            RenderingTarget.CUSTOM -> {
                CustomAspectRatioView()
            }
            else -> {
                val surfaceView = SurfaceViewAspectRatioView(context)
                id?.let { surfaceView.id = it }
                surfaceView.holder.addCallback(this)
                surfaceView
            }
        }
    }

    /**
     * A full-size black view that, once added last through addShutter, sits above the video and
     * the overlay.
     */
    private fun createShutterView(): View {
        val view = View(context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.setBackgroundColor(Color.BLACK)
        return view
    }

    // Logs to logcat and to the tag logger, only when the tag is enabled.
    private inline fun logDebug(message: () -> String) {
        if (TagLogger.isTagEnabled(TAG_SURFACE)) {
            val text = message()
            Log.d(TAG_SURFACE, text)
            TagLogger.dispatchLog(Log.DEBUG, TAG_SURFACE, text)
        }
    }

    companion object {
        private const val TAG_SURFACE = "THEO_RenderingTarget"
    }
}
