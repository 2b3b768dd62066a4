/*
 * Feeds a still bitmap into a HaishinKit mixer as a video source by repainting it onto the output
 * surface about every 33 ms on a background daemon thread. The mixer calls open, which sizes the
 * screen object. The screen object reports its surface through onSurfaceChanged, which starts the
 * render loop when a surface appears and stops it when the surface goes away. Another thread can
 * swap the bitmap at any time, and each frame reads it once. isRunning keeps at most one render
 * thread alive.
 */
package expo.modules.haishinkit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.util.Size
import android.view.Surface
import com.haishinkit.graphics.VideoGravity
import com.haishinkit.media.MediaMixer
import com.haishinkit.media.source.VideoSource
import com.haishinkit.screen.VideoScreenObject
import java.util.concurrent.atomic.AtomicBoolean

class ImageVideoSource(
    val frameWidth: Int,
    val frameHeight: Int,
) : VideoSource, VideoScreenObject.OnSurfaceChangedListener {
    @Volatile
    var bitmap: Bitmap? = null

    /**
     * Created on first access. The listener assignment is what routes surface changes to this
     * object.
     */
    override val video: VideoScreenObject by lazy {
        VideoScreenObject().apply {
            rotatesWithContent = false
            videoGravity = VideoGravity.RESIZE_ASPECT
            listener = this@ImageVideoSource
        }
    }

    private val isRunning = AtomicBoolean(false)

    @Volatile
    private var surface: Surface? = null
    private var renderThread: Thread? = null

    override suspend fun open(mixer: MediaMixer): Result<Unit> {
        video.videoSize = Size(frameWidth, frameHeight)
        return Result.success(Unit)
    }

    override suspend fun close(): Result<Unit> {
        stopRendering()
        return Result.success(Unit)
    }

    override fun onSurfaceChanged(surface: Surface?) {
        if (surface != null) {
            this.surface = surface
            startRendering()
        } else {
            stopRendering()
            this.surface = null
        }
    }

    private fun startRendering() {
        // getAndSet means a repeated surface callback keeps the running thread instead of starting
        // a second one.
        if (isRunning.getAndSet(true)) return
        renderThread =
            Thread({
                while (isRunning.get()) {
                    try {
                        renderFrame()
                        // 33 ms gives roughly 30 frames per second (1000 / 33 ≈ 30).
                        Thread.sleep(FRAME_INTERVAL_MS)
                    } catch (_: InterruptedException) {
                        break
                    } catch (e: Exception) {
                        Log.e(TAG, "Render error: ${e.message}")
                        // Cleared so the next surface starts a new render thread.
                        isRunning.set(false)
                        break
                    }
                }
            }, "ImageVideoSource-Render").apply {
                isDaemon = true
                start()
            }
    }

    fun stopRendering() {
        // Only the call that flips isRunning from true to false interrupts the thread. The
        // interrupt cuts short its sleep, and the loop also stops at its next isRunning check.
        if (!isRunning.getAndSet(false)) return
        val t = renderThread
        renderThread = null
        surface = null
        t?.interrupt()
    }

    private fun renderFrame() {
        // Reading the volatile field once keeps the whole frame on one surface, even if another
        // thread clears it mid-frame.
        val localSurface = surface ?: return
        if (!localSurface.isValid) return
        val canvas: Canvas =
            try {
                localSurface.lockCanvas(null)
            } catch (_: Exception) {
                return
            } ?: return
        try {
            val bmp = bitmap
            // The placeholder recycles a bitmap only under its lock, so it stays valid while drawn.
            synchronized(bmp ?: this) {
                if (bmp != null && !bmp.isRecycled) {
                    canvas.drawBitmap(bmp, 0f, 0f, null)
                } else {
                    // With no usable bitmap the frame is filled black, so the stream keeps
                    // receiving frames.
                    canvas.drawColor(Color.BLACK)
                }
            }
        } finally {
            // Posting in finally releases the canvas lock even when drawing throws.
            try {
                localSurface.unlockCanvasAndPost(canvas)
            } catch (e: Exception) {
                Log.e(TAG, "unlockCanvasAndPost error: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "ImageVideoSource"
        private const val FRAME_INTERVAL_MS = 33L
    }
}
