// Stand-in for HaishinKit (com.haishinkit): the objects on the mixer's screen. Layout fills each
// object's 4x4 model matrix (column-major); nothing is drawn, as the GPU renderer is not stood in.
package com.haishinkit.screen

import android.graphics.Rect
import android.util.Size
import android.view.Surface
import com.haishinkit.graphics.VideoGravity
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** The renderer that lays the screen out. */
interface Renderer

open class ScreenObject {
    var frame = Rect()
    val matrix = FloatArray(16)

    open fun layout(renderer: Renderer) {
        matrix.fill(0f)
        for (i in 0 until 4) matrix[i * 5] = 1f
    }
}

open class ScreenObjectContainer : ScreenObject() {
    private val children: MutableList<ScreenObject> = ArrayList()

    fun addChild(child: ScreenObject) {
        children.add(child)
    }

    fun removeChild(child: ScreenObject) {
        children.remove(child)
    }

    /** Each child gets the container's frame. */
    override fun layout(renderer: Renderer) {
        super.layout(renderer)
        for (child in children) {
            child.frame = frame
            child.layout(renderer)
        }
    }
}

open class VideoScreenObject : ScreenObject() {
    /** A source that draws into the object's surface. */
    interface OnSurfaceChangedListener {
        fun onSurfaceChanged(surface: Surface?)
    }

    var rotatesWithContent = true
    var videoGravity = VideoGravity.RESIZE_ASPECT_FILL
    var videoSize = Size(0, 0)
    var listener: OnSurfaceChangedListener? = null
    private var deviceOrientation = Surface.ROTATION_0

    fun setDeviceOrientation(rotation: Int) {
        deviceOrientation = rotation
    }

    /** Scales the video into the frame as videoGravity says, and turns it against the device's
     * rotation when it rotates with the content. A video of unknown size fills the frame. */
    override fun layout(renderer: Renderer) {
        super.layout(renderer)
        var scaleX = 1f
        var scaleY = 1f
        if (videoSize.width > 0 && videoSize.height > 0 && frame.width() > 0 && frame.height() > 0) {
            val fitX = frame.width().toFloat() / videoSize.width
            val fitY = frame.height().toFloat() / videoSize.height
            val scale = if (videoGravity == VideoGravity.RESIZE_ASPECT) min(fitX, fitY) else max(fitX, fitY)
            scaleX = videoSize.width * scale / frame.width()
            scaleY = videoSize.height * scale / frame.height()
        }
        val angle = if (rotatesWithContent) -Math.toRadians(90.0 * deviceOrientation) else 0.0
        matrix[0] = (cos(angle) * scaleX).toFloat()
        matrix[1] = (sin(angle) * scaleX).toFloat()
        matrix[4] = (-sin(angle) * scaleY).toFloat()
        matrix[5] = (cos(angle) * scaleY).toFloat()
    }
}
