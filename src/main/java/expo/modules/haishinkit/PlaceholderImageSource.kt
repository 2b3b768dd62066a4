package expo.modules.haishinkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Supplies a still frame to imageVideoSource. It is the image at a URL, fitted onto a black canvas
 * of the video size, or plain black until that image loads.
 */
class PlaceholderImageSource(private val context: Context) {
  companion object {
    private const val TAG = "PlaceholderImageSource"
  }

  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  private var loadJob: Job? = null
  private var loadingUrl: String? = null
  private var cachedWidth = 0
  private var cachedHeight = 0

  var imageVideoSource: ImageVideoSource? = null
    set(value) {
      field = value
      // A newly attached source gets the current frame at once. The frame is null if nothing has
      // been scaled yet.
      value?.bitmap = scaledBitmap
    }

  // Preloaded image data
  private var originalBitmap: Bitmap? = null
  private var originalUrl: String? = null
  private var scaledBitmap: Bitmap? = null

  // Reusable objects for scaling
  private val scaleMatrix = Matrix()
  private val scalePaint = Paint().apply {
    isFilterBitmap = true
  }

  /**
   * Prepare with URL and target size
   * @param imageUrl Image URL to load
   * @param width Target video width
   * @param height Target video height
   */
  fun prepare(imageUrl: String?, width: Int, height: Int) {
    cachedWidth = width
    cachedHeight = height

    // If already loaded, just apply scaled bitmap
    if (originalBitmap != null && originalUrl == imageUrl) {
      // The same URL is already decoded, so only the new size is applied and nothing is fetched.
      applyScaledBitmap(originalBitmap!!, width, height)
      return
    }

    // Send black screen immediately while loading
    imageVideoSource?.bitmap = scaledBitmap ?: createBlackBitmap(width, height)

    if (imageUrl != null) {
      loadImage(imageUrl)
    }
  }

  /**
   * Update image URL
   */
  @Synchronized
  fun updateImageUrl(url: String?) {
    // Clear existing data
    originalBitmap = null
    originalUrl = null
    // Recycled under the bitmap's lock, which the render thread holds while it draws it.
    scaledBitmap?.let { synchronized(it) { it.recycle() } }
    scaledBitmap = null

    // Without a known size the new URL is not loaded here, so prepare must be called with it
    // again.
    if (url != null && cachedWidth > 0 && cachedHeight > 0) {
      loadImage(url)
    }
  }

  /**
   * Preload image
   */
  fun preload(imageUrl: String?, width: Int, height: Int) {
    // This does nothing once any image is decoded, even for a different URL.
    if (originalBitmap != null) return
    if (imageUrl == null) return

    cachedWidth = width
    cachedHeight = height
    loadImage(imageUrl)
  }

  @Synchronized
  fun release() {
    scope.cancel()
    loadJob = null
    loadingUrl = null
    originalBitmap = null
    scaledBitmap?.let { synchronized(it) { it.recycle() } }
    scaledBitmap = null
    imageVideoSource = null
  }

  private fun loadImage(urlString: String) {
    // Skip if already loading the same URL
    if (loadingUrl == urlString) return
    // Skip if already loaded the same URL
    if (originalUrl == urlString) return

    loadingUrl = urlString
    // A different URL cancels the running load, so only the latest request can set originalBitmap.
    loadJob?.cancel()

    val request = ImageRequest.Builder(context)
      .data(urlString)
      .allowHardware(false)
      .build()

    loadJob = scope.launch {
      try {
        val imageLoader = Coil.imageLoader(context)
        val result = imageLoader.execute(request)

        if (result is SuccessResult) {
          val drawable = result.drawable
          if (drawable is BitmapDrawable) {
            val bitmap: Bitmap? = drawable.bitmap
            // A load cancelled for a newer URL keeps its result out.
            if (bitmap != null && isActive) {
              originalBitmap = bitmap
              originalUrl = urlString

              // Apply scaled bitmap if size is already known
              if (cachedWidth > 0 && cachedHeight > 0) {
                applyScaledBitmap(bitmap, cachedWidth, cachedHeight)
              }
            }
          }
        }
      } catch (e: Exception) {
        // Silently fail
      } finally {
        // This runs on success, failure and cancellation, so the same URL can be requested again.
        // A newer load's URL is left in place.
        if (loadingUrl == urlString) loadingUrl = null
      }
    }
  }

  @Synchronized
  private fun applyScaledBitmap(original: Bitmap, width: Int, height: Int) {
    val scaled = scaleToContain(original, width, height)

    // Recycle old scaled bitmap
    scaledBitmap?.let { synchronized(it) { it.recycle() } }
    scaledBitmap = scaled

    imageVideoSource?.bitmap = scaled
  }

  private fun scaleToContain(original: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
    // Example: fitting 1000x1000 into 1280x720 gives scaleX 1.28 and scaleY 0.72. The result is
    // 720x720 at dx 280, dy 0.
    val scaleX = targetWidth.toFloat() / original.width
    val scaleY = targetHeight.toFloat() / original.height
    val scale = minOf(scaleX, scaleY)

    val scaledWidth = original.width * scale
    val scaledHeight = original.height * scale
    // The image is centred, and the bands it leaves uncovered keep the black from drawColor.
    val dx = (targetWidth - scaledWidth) / 2f
    val dy = (targetHeight - scaledHeight) / 2f

    scaleMatrix.reset()
    scaleMatrix.postScale(scale, scale)
    scaleMatrix.postTranslate(dx, dy)

    val result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    canvas.drawColor(Color.BLACK)
    canvas.drawBitmap(original, scaleMatrix, scalePaint)

    return result
  }

  private fun createBlackBitmap(width: Int, height: Int): Bitmap {
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
  }
}
