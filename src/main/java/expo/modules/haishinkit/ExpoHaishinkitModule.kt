/*
 * Exposes a native camera-streaming view to JavaScript through the Expo modules API. View props
 * forward straight to ExpoHaishinkitView setters. The async connect and disconnect functions run
 * on a main-thread coroutine scope and always resolve their promises. Activity background and
 * foreground events are passed to each view in the view class's shared activeViews collection. The
 * list of cameras is read once from CameraManager and then reused for the life of this module
 * instance.
 */
package expo.modules.haishinkit

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ExpoHaishinkitModule : Module() {
    companion object {
        private const val TAG = "ExpoHaishinkitModule"
    }

    /**
     * Uncaught failures from coroutines launched on scope land here and are only logged, so they
     * reach neither the promise nor the thread's crash handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Coroutine exception: ${exception.message}")
    }

    /**
     * The Main dispatcher keeps view calls on the UI thread. SupervisorJob stops one failed launch
     * from cancelling the scope, so later connect or disconnect calls still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)

    override fun definition() =
            ModuleDefinition {
                Name("ExpoHaishinkit")
                Events("onConnectionSuccess", "onConnectionFailed", "onDisconnect")

                OnActivityEntersBackground {
                    val activeViews = ExpoHaishinkitView.activeViews.toList() // Create a safe copy

                    activeViews.forEach { view -> view.handleActivityPaused() }
                }

                OnActivityEntersForeground {
                    val activeViews = ExpoHaishinkitView.activeViews.toList() // Create a safe copy

                    activeViews.forEach { view -> view.handleActivityResumed() }
                }

                // The first call runs the camera query inside cachedCameras. Every later call
                // resolves with that same stored list.
                AsyncFunction("getVideoSources") { getAvailableCameras() }

                View(ExpoHaishinkitView::class) {
                    UseCSSProps()
                    Events("onConnectionSuccess", "onConnectionFailed", "onDisconnect")

                    Prop("camera") { view: ExpoHaishinkitView, camera: String ->
                        view.setCamera(camera)
                    }
                    Prop("isVideoMuted") { view: ExpoHaishinkitView, isVideoMuted: Boolean ->
                        view.setIsVideoMuted(isVideoMuted)
                    }

                    Prop("isAudioMuted") { view: ExpoHaishinkitView, isAudioMuted: Boolean ->
                        view.setIsAudioMuted(isAudioMuted)
                    }

                    Prop("videoSettings") { view: ExpoHaishinkitView,
                            videoSettings: Map<String, Any>? ->
                        view.setVideoSettings(videoSettings)
                    }

                    Prop("audioSettings") { view: ExpoHaishinkitView,
                            audioSettings: Map<String, Any>? ->
                        view.setAudioSettings(audioSettings)
                    }

                    Prop("placeholderImageUrl") { view: ExpoHaishinkitView,
                            placeholderImageUrl: String? ->
                        view.setPlaceholderImageUrl(placeholderImageUrl)
                    }

                    AsyncFunction("connect")
                            { view: ExpoHaishinkitView, url: String, promise: Promise ->
                                scope.launch {
                                    // Errors are swallowed; the promise always resolves
                                    try {
                                        view.connect(url)
                                    } catch (e: Exception) {}
                                    // The promise resolves only after connect returns or throws,
                                    // so JavaScript can await completion. The resolved value is
                                    // always null and does not say whether the connection worked.
                                    promise.resolve(null)
                                }
                            }

                    // Works like connect: a thrown Exception is dropped, and the promise still
                    // resolves with null once the call has ended.
                    AsyncFunction("disconnect")
                            { view: ExpoHaishinkitView, promise: Promise ->
                                scope.launch {
                                    try {
                                        view.disconnect()
                                    } catch (e: Exception) {}
                                    promise.resolve(null)
                                }
                            }
                }
            }

    /**
     * Cameras added or removed after the first query are not reflected here.
     */
    private fun getAvailableCameras(): List<Map<String, Any>> {
        return cachedCameras
    }

    // Cache for camera availability details
    private val cachedCameras: List<Map<String, Any>> by lazy {
        // The lazy initializer is synchronized by default. If it throws, for example because
        // context has no reactContext, nothing is cached and the next access tries again.
        val manager =
                context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Each camera id yields one map with exactly the keys id, name and position. For example,
        // id "2" with an external lens gives position "unknown" and name "Camera 2".
        manager.cameraIdList.map { cameraId ->
            val characteristics = manager.getCameraCharacteristics(cameraId)
            // LENS_FACING may be absent, giving null. A null value falls through to the else
            // branches below, just like external lenses do.
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            val position =
                    when (facing) {
                        CameraCharacteristics.LENS_FACING_FRONT -> "front"
                        CameraCharacteristics.LENS_FACING_BACK -> "back"
                        else -> "unknown"
                    }
            val name =
                    when (facing) {
                        CameraCharacteristics.LENS_FACING_FRONT -> "Front Camera"
                        CameraCharacteristics.LENS_FACING_BACK -> "Back Camera"
                        else -> "Camera $cameraId"
                    }
            mapOf("id" to cameraId, "name" to name, "position" to position)
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException when there is no React context, so this
     * getter must only be read while the module is attached.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext)
}
