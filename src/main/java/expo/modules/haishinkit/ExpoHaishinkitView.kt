/*
 * Embeds a HaishinKit surface view in an Expo native view that shows camera or placeholder video
 * through a MediaMixer and publishes it over RTMP. Prop setters store settings and, in main-thread
 * coroutines guarded by a mutex, swap the mixer's video track 0 between a Camera2Source and an
 * image source. Audio goes on track 0. connect splits the URL, builds an RtmpConnection and
 * RtmpStream, configures encoders from the stored settings and registers the stream as mixer
 * output. Listener callbacks post status codes to the main thread, where currentReadyState
 * ("idle", "connecting", "open", "closed") decides which event is sent. disconnect hands teardown
 * to closeJob, and the next connect waits for it. Reflection replaces library internals: container
 * child lists and the front camera's video object.
 */
package expo.modules.haishinkit

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.ViewGroup
import android.widget.LinearLayout
import com.haishinkit.codec.CodecOption
import com.haishinkit.graphics.VideoGravity
import com.haishinkit.media.MediaMixer
import com.haishinkit.media.source.Camera2Source
import com.haishinkit.rtmp.RtmpConnection
import com.haishinkit.rtmp.RtmpStream
import com.haishinkit.rtmp.event.Event
import com.haishinkit.rtmp.event.EventUtils
import com.haishinkit.rtmp.event.IEventListener
import com.haishinkit.screen.ScreenObjectContainer
import com.haishinkit.screen.VideoScreenObject
import com.haishinkit.view.HkSurfaceView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.net.URI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One instance owns a whole capture and streaming pipeline: mixer, sources, RTMP objects and a
 * coroutine scope. All of it is torn down when the view leaves the window.
 */
class ExpoHaishinkitView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {

    companion object {
        private const val TAG = "ExpoHaishinkitView"
        /**
         * Shared by all instances. Each view adds itself in onAttachedToWindow and removes itself
         * in onDetachedFromWindow.
         */
        internal val activeViews = mutableSetOf<ExpoHaishinkitView>()
    }

    // RTMP 관련 컴포넌트들
    private var connection: RtmpConnection? = null
    private var stream: RtmpStream? = null
    /**
     * Stays null until the task posted in init runs, and again after cleanup, so every use goes
     * through a safe call.
     */
    internal var mixer: MediaMixer? = null
    private var hkView: HkSurfaceView? = null
    /**
     * Created by attachAudioInternal. setIsAudioMuted forwards to it directly.
     */
    private var audioSource: FixedAudioRecordSource? = null
    private var camera: Camera2Source? = null

    // 현재 설정
    private var currentCamera: String = "back"
    /**
     * Read leniently by getVideoResolution, which falls back to defaults, and strictly by connect,
     * where a missing key throws.
     */
    private var currentVideoSettings: Map<String, Any>? = null
    private var currentAudioSettings: Map<String, Any>? = null
    private var isAudioMuted = false
    private var isVideoMuted = false
    /**
     * Only the stream's PUBLISH_START handler sets "open". connect sets "connecting", and
     * failures, closes and disconnect set "closed".
     */
    private var currentReadyState: String = "idle"
    /**
     * Set by connect and consumed when CONNECT_SUCCESS arrives; disconnect clears it so a later
     * success publishes nothing.
     */
    private var pendingStreamName: String? = null
    /**
     * Id of the camera now opened. attachCameraInternal returns early when the resolved id equals
     * it, so setting it to null forces a new Camera2Source.
     */
    private var currentCameraId: String? = null
    /**
     * Stays false when attachment fails or the mixer is missing; connect then tries attaching
     * audio again.
     */
    private var isAudioAttached: Boolean = false
    private var isCameraAttached = false
    private var imageVideoSource: ImageVideoSource? = null
    private var placeholderSource: PlaceholderImageSource? = null
    private var currentPlaceholderImageUrl: String? = null
    /**
     * Makes attachPlaceholderVideo a no-op while the placeholder already owns track 0.
     */
    private var isPlaceholderAttached = false
    /**
     * Serializes swaps of video track 0 between setCamera, mute changes and activity resume. The
     * first attach in initializeMixer runs without it.
     */
    private val videoSourceMutex = Mutex()

    // Coroutine scope
    private val exceptionHandler = ExpoHaishinkitExceptionHandler()
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs. Work launched here runs
     * on the main thread, the same thread as the RTMP status handlers.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)
    // disconnect 정리 작업; 다음 connect 전에 완료를 기다립니다.
    internal var closeJob: Job? = null

    /**
     * Carries display callbacks and the RTMP status handlers onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val displayManager by lazy { context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }

    // 카메라 정보 데이터 클래스
    private data class CameraInfo(
        val id: String,
        val position: String,
        val name: String
    )

    // 사용 가능한 카메라 목록
    private val cameraInfoList: List<CameraInfo> by lazy {
        /**
         * Queried once, on first use. Each camera id is classified by LENS_FACING, and any other
         * facing becomes "unknown" with a name built from its id.
         */
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        manager.cameraIdList.map { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            val position = when (facing) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                else -> "unknown"
            }
            val name = when (facing) {
                CameraCharacteristics.LENS_FACING_FRONT -> "Front Camera"
                CameraCharacteristics.LENS_FACING_BACK -> "Back Camera"
                else -> "Camera $id"
            }
            CameraInfo(id, position, name)
        }
    }

    // View event dispatchers
    private val onConnectionSuccess by MapEventDispatcher()
    private val onConnectionFailed by MapEventDispatcher()
    private val onDisconnect by MapEventDispatcher()

    /**
     * The surface view is added at once, but mixer creation is posted to a later main-loop turn.
     * Setters called before then store values, and initializeMixer applies them.
     */
    init {
        hkView = HkSurfaceView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            videoGravity = VideoGravity.RESIZE_ASPECT_FILL
        }
        addView(hkView)
        mainHandler.post { initializeMixer() }
    }

    /**
     * A missing default display gives rotation 0. The value goes to the camera and the placeholder
     * source alike, whichever exists.
     */
    private fun updateDeviceOrientation() {
        val rotation = defaultDisplay?.rotation ?: 0
        camera?.video?.setDeviceOrientation(rotation)
        imageVideoSource?.video?.setDeviceOrientation(rotation)
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // Only rotation changes of the built-in screen matter; other displays are ignored.
        override fun onDisplayChanged(displayId: Int) {
            if (displayId == Display.DEFAULT_DISPLAY) {
                updateDeviceOrientation()
            }
        }
    }

    private val defaultDisplay: Display? by lazy {
        displayManager.getDisplay(Display.DEFAULT_DISPLAY)
    }

    /**
     * Order: create the mixer, bind it to the preview, listen for rotation, patch child lists,
     * size the canvas, then attach sources. Any exception is only logged, which leaves mixer
     * possibly set but sources unattached.
     */
    private fun initializeMixer() {
        try {
            mixer = MediaMixer(context)
            // The preview holds the mixer only weakly, so this view's mixer field keeps it alive.
            hkView?.dataSource = WeakReference(mixer)

            displayManager.registerDisplayListener(displayListener, mainHandler)

            // 캔버스 해상도를 비디오 설정과 일치시킵니다.
            patchAllScreenContainers(mixer!!)
            applyScreenFrame()

            // 비디오(카메라 또는 placeholder)를 먼저 연결한 뒤 오디오를 연결합니다.
            scope.launch {
                if (isVideoMuted) {
                    attachPlaceholderVideo()
                } else {
                    attachCameraInternal()
                }
                attachAudioInternal()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize mixer", e)
        }
    }

    /** root 에서 도달 가능한 모든 ScreenObjectContainer 의 ArrayList 자식 리스트를 CopyOnWriteArrayList 로 교체. */
    private fun patchAllScreenContainers(root: Any) {
        // An identity set treats two distinct objects as different even when equals() says they
        // match, and stops revisiting shared or cyclic references.
        val patched = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        try {
            // The field is looked up on ScreenObjectContainer itself. If it does not exist, the
            // NoSuchFieldException is logged and nothing is patched.
            val childrenField = ScreenObjectContainer::class.java.getDeclaredField("children")
            childrenField.isAccessible = true
            patchRecursive(patched, childrenField, root)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to patch: ${e.message}")
        }
    }

    /**
     * A depth-first walk: patch obj if it is a container, then follow every field that holds a
     * container or a List of containers.
     */
    private fun patchRecursive(
        patched: MutableSet<Any>,
        childrenField: Field,
        obj: Any,
        depth: Int = 0
    ) {
        // Objects more than 10 levels below root are left unpatched.
        if (depth > 10) return
        if (!patched.add(obj)) return // already processed — guards against cycles

        if (obj is ScreenObjectContainer) {
            val list = childrenField.get(obj)
            // Only a plain ArrayList is replaced. CopyOnWriteArrayList does not extend ArrayList,
            // so a list patched earlier is left as is.
            if (list is ArrayList<*>) {
                childrenField.set(obj, CopyOnWriteArrayList(list))
            }
        }

        // walk every field in the full class hierarchy
        var cls: Class<*>? = obj.javaClass
        // Walks declared fields up the superclass chain, private ones included, and stops at
        // Object.
        while (cls != null && cls != Any::class.java) {
            for (field in cls.declaredFields) {
                field.isAccessible = true
                try {
                    // Null fields are skipped, and any reflection failure on one field is
                    // swallowed so the walk goes on.
                    val child = field.get(obj) ?: continue

                    // single child container
                    if (child is ScreenObjectContainer) {
                        patchRecursive(patched, childrenField, child, depth + 1)
                    }

                    // list (ArrayList or otherwise)
                    if (child is List<*>) {
                        for (item in child) {
                            if (item is ScreenObjectContainer) {
                                patchRecursive(patched, childrenField, item, depth + 1)
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
            cls = cls.superclass
        }
    }

    /**
     * Settings with 1920x1080 give Rect(0, 0, 1920, 1080); with no settings the canvas is
     * 1280x720. Does nothing while mixer is null.
     */
    private fun applyScreenFrame() {
        val (width, height) = getVideoResolution()
        mixer?.screen?.frame = Rect(0, 0, width, height)
    }

    /**
     * Fire-and-forget wrapper that takes the video mutex before attaching.
     */
    private fun attachCamera() {
        scope.launch {
            videoSourceMutex.withLock { attachCameraInternal() }
        }
    }

    // 카메라 설정 값에 따라 카메라 장치를 오픈하고, 렌더 큐 파이프라인(mixer)에 연결합니다.
    private suspend fun attachCameraInternal() {
        try {
            // Falls back to the first listed camera, so null means the device reports no cameras
            // at all.
            val cameraId = getCameraIdForPosition(currentCamera)
            if (cameraId == null) return
            // On a device with only a back camera, "front" resolves to the back id, so switching
            // to it changes nothing here.
            if (cameraId == currentCameraId) return
            camera = null
            currentCameraId = cameraId

            val newCamera = Camera2Source(context, cameraId)
            camera = newCamera

            // 전면 카메라일 경우 미러링된 비디오 객체를 주입합니다.
            if (currentCamera == "front") {
                patchFrontCameraMirror(newCamera)
            }

            // 기존 비디오 소스를 분리한 뒤 새 카메라를 연결합니다.
            mixer?.attachVideo(0, null)
            mixer?.attachVideo(0, newCamera)
            isPlaceholderAttached = false
            isCameraAttached = true
            // A new source has not seen the current rotation yet, because display callbacks only
            // come on changes.
            updateDeviceOrientation()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach camera: ${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    // Camera2Source 의 video 지연 프로퍼티를 리플렉션으로 교체합니다.
    private fun patchFrontCameraMirror(cameraSource: Camera2Source) {
        try {
            val mirroredVideo = MirroredVideoScreenObject().apply {
                rotatesWithContent = true
                // The cast throws ClassCastException if Camera2Source does not implement the
                // listener. The catch below then leaves the camera unmirrored.
                listener = cameraSource as VideoScreenObject.OnSurfaceChangedListener
            }
            // "video$delegate" is the backing field Kotlin generates for a by-lazy property named
            // video. Storing lazyOf(mirroredVideo) makes the getter return the mirrored object.
            val field = Camera2Source::class.java.getDeclaredField("video\$delegate")
            field.isAccessible = true
            field.set(cameraSource, lazyOf<VideoScreenObject>(mirroredVideo))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to patch front camera mirror: ${e.message}")
        }
    }

    /**
     * Builds a new source on each call. A channels value of 2 gives stereo, and anything else, or
     * no setting, gives mono. The sample rate is set only when given, and the stored mute state is
     * applied before attaching.
     */
    private suspend fun attachAudioInternal() {
        try {
            audioSource = FixedAudioRecordSource(context).apply {
                val channels = (currentAudioSettings?.get("channels") as? Number)?.toInt() ?: 1
                val channelConfig = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
                setChannel(channelConfig)
                val sampleRate = (currentAudioSettings?.get("sampleRate") as? Number)?.toInt()
                if (sampleRate != null) setSampleRate(sampleRate)
                setMuted(isAudioMuted)
            }
            // attachAudio returns a Result. A null mixer makes result null, which is logged and
            // leaves isAudioAttached false.
            val result = mixer?.attachAudio(0, audioSource)
            if (result?.isSuccess == true) {
                isAudioAttached = true
            } else {
                Log.e(TAG, "Failed to attach audio to mixer: ${result?.exceptionOrNull()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach audio", e)
        }
    }

    /**
     * With cameras [0:back, 1:front], "front" gives "1". With only [0:back], "front" gives "0".
     * With an empty list it gives null.
     */
    private fun getCameraIdForPosition(position: String): String? {
        return cameraInfoList.find { it.position == position }?.id
            ?: cameraInfoList.firstOrNull()?.id
    }

    // Exposed methods for view props
    fun setCamera(camera: String) {
        // Repeating the current value does nothing. While video is muted the value is only stored,
        // and the unmute path opens it.
        if (currentCamera == camera) return
        currentCamera = camera
        if (!isVideoMuted) attachCamera()
    }

    /**
     * Muting drops the camera reference and id, then attaches the placeholder. Unmuting attaches a
     * camera, and because attachPlaceholderVideo cleared currentCameraId, that camera is always
     * new.
     */
    fun setIsVideoMuted(muted: Boolean) {
        if (isVideoMuted == muted) return
        isVideoMuted = muted
        scope.launch {
            videoSourceMutex.withLock {
                if (muted) {
                    if (!isPlaceholderAttached) {
                        camera = null
                        currentCameraId = null
                        attachPlaceholderVideo()
                    }
                } else {
                    // Cleared before the camera attempt, so a later mute attaches the placeholder
                    // again even if opening the camera fails.
                    isPlaceholderAttached = false
                    attachCameraInternal()
                }
            }
        }
    }

    fun setIsAudioMuted(muted: Boolean) {
        if (isAudioMuted == muted) return
        isAudioMuted = muted
        // A source created later takes the stored state in attachAudioInternal.
        audioSource?.setMuted(muted)
    }

    /**
     * The new size reaches the canvas at once, but encoder settings are read only by the next
     * connect.
     */
    fun setVideoSettings(settings: Map<String, Any>?) {
        currentVideoSettings = settings
        applyScreenFrame()
    }
    /**
     * Read when an audio source is built and at connect. A source that is already attached keeps
     * its channel setup.
     */
    fun setAudioSettings(settings: Map<String, Any>?) {
        currentAudioSettings = settings
    }

    /**
     * null→A preloads A, A→B calls updateImageUrl(B), and B→null calls updateImageUrl(null). A
     * later null→C counts as first again and preloads C.
     */
    fun setPlaceholderImageUrl(url: String?) {
        if (currentPlaceholderImageUrl == url) return
        val isFirstTime = currentPlaceholderImageUrl == null
        currentPlaceholderImageUrl = url
        ensurePlaceholderSource()
        val (w, h) = getVideoResolution()
        if (isFirstTime) {
            // 최초 1회만 preload
            placeholderSource?.preload(url, w, h)
        } else {
            // 이후 URL 변경 시 URL만 교체
            placeholderSource?.updateImageUrl(url)
        }
    }

    private fun ensurePlaceholderSource() {
        if (placeholderSource != null) return
        placeholderSource = PlaceholderImageSource(context)
    }

    /**
     * Builds a new ImageVideoSource at the current resolution on each call and stops rendering on
     * the one it replaces.
     */
    private suspend fun attachPlaceholderVideo() {
        if (isPlaceholderAttached) return
        ensurePlaceholderSource()
        val (w, h) = getVideoResolution()

        val src = ImageVideoSource(w, h)
        imageVideoSource?.stopRendering()
        imageVideoSource = src
        placeholderSource?.imageVideoSource = src

        // The URL may still be null here if no placeholder image was set.
        placeholderSource?.prepare(currentPlaceholderImageUrl, w, h)

        mixer?.attachVideo(0, null)
        mixer?.attachVideo(0, src)
        isPlaceholderAttached = true
        currentCameraId = null  // 다음 카메라 재시작 시 Camera2Source 재생성 강제
    }

    // videoSettings Map에서 해상도를 읽습니다.
    private fun getVideoResolution(): Pair<Int, Int> {
        // An unchecked cast. A value that is not a map falls back to defaults, and a map with only
        // width 640 gives (640, 720).
        val resolution = currentVideoSettings?.get("resolution") as? Map<String, Any?>
        val w = (resolution?.get("width") as? Number)?.toInt() ?: 1280
        val h = (resolution?.get("height") as? Number)?.toInt() ?: 720
        return Pair(w, h)
    }

    // RTMP URL에서 connection URL과 stream key 분리
    // 예: "rtmp://203.0.113.10/live-app/stream-key" → Pair("rtmp://203.0.113.10/live-app", "stream-key")
    private fun parseRtmpUrl(url: String): Pair<String, String> {
        // A malformed URL makes URI.create throw IllegalArgumentException; connect catches it as a
        // connection failure.
        val uri = URI.create(url)
        val pathParts = (uri.path ?: "").split("/").filter { it.isNotEmpty() }
        return if (pathParts.size >= 2) {
            // A query, such as an auth token, goes on with the stream name.
            val streamName = pathParts.last() + (uri.rawQuery?.let { "?$it" } ?: "")
            val appPath = pathParts.dropLast(1).joinToString("/")
            val connectionUrl = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}/$appPath"
            Pair(connectionUrl, streamName)
        } else {
            // A path with fewer than two segments, such as "/app", keeps the whole URL as the
            // connection and publishes under "live".
            Pair(url, "live")
        }
    }

    // Connection methods
    suspend fun connect(url: String) {
        withContext(Dispatchers.Main) {
            try {
                currentReadyState = "connecting"

                // New objects register with the mixer only after the previous disconnect's
                // unregister, close and dispose have finished.
                closeJob?.join()
                closeJob = null
                // A stream that is still open is closed before it is replaced.
                releaseConnection()

                if (!isAudioAttached) attachAudioInternal()

                val (connectionUrl, streamName) = parseRtmpUrl(url)

                // Listeners go on before connect so that no status code is missed.
                connection = RtmpConnection().apply {
                    addEventListener(Event.RTMP_STATUS, connectionEventListener)
                }

                stream = RtmpStream(context, connection!!).apply {
                    addEventListener(Event.RTMP_STATUS, streamEventListener)
                }

                // Unlike getVideoResolution, these reads use no defaults. A null map, a missing
                // key or a wrong type throws, and the catch turns that into "closed" and
                // onConnectionFailed.
                val videoSettings = currentVideoSettings!!
                val resMap = videoSettings["resolution"] as Map<String, Any>
                val width = (resMap["width"] as Number).toInt()
                val height = (resMap["height"] as Number).toInt()
                val bitRate = (videoSettings["bitRate"] as Number).toInt()
                val frameRate = (videoSettings["frameRate"] as Number).toInt()
                val frameInterval = (videoSettings["frameInterval"] as Number).toInt()
                val profileLevel = videoSettings["profileLevel"] as String

                stream?.videoSetting?.apply {
                    this.width = width
                    this.height = height
                    this.bitRate = bitRate
                    this.frameRate = frameRate
                    this.IFrameInterval = frameInterval
                    this.videoGravity = VideoGravity.RESIZE_ASPECT_FILL

                    // profileLevel 이 유효할 때만 적용
                    try {
                        // first throws for any unknown rawValue, leaving the encoder's default
                        // options in place.
                        val pl = ProfileLevel.entries.first { it.rawValue == profileLevel }
                        // Replaces the encoder's option list with exactly these two entries.
                        options = arrayListOf<CodecOption>(
                            CodecOption("profile", pl.profile),
                            CodecOption("level", pl.level)
                        )
                    } catch (_: Exception) {
                        Log.w(TAG, "Invalid profile level: $profileLevel")
                    }
                }

                val audioSettings = currentAudioSettings!!
                val audioBitRate = (audioSettings["bitRate"] as Number).toInt()
                val sampleRate = (audioSettings["sampleRate"] as Number).toInt()
                val channels = (audioSettings["channels"] as Number).toInt()

                stream?.audioSetting?.apply {
                    this.bitRate = audioBitRate
                    this.sampleRate = sampleRate
                    this.channelCount = channels
                }

                // The stream is registered before connecting, so the mixer output is in place once
                // publishing starts.
                stream?.let { mixer?.registerOutput(it) }

                pendingStreamName = streamName
                // Returns before the handshake ends; the state stays "connecting" until
                // PUBLISH_START or a failure code.
                connection?.connect(connectionUrl)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to connect", e)
                currentReadyState = "closed"
                releaseConnection()
                onConnectionFailed(mapOf("code" to "CONNECTION_ERROR", "message" to "Failed to connect: ${e.message}"))
            }
        }
    }
    
    /**
     * Does nothing, and sends no event, unless the state is "open" or "connecting".
     */
    suspend fun disconnect() {
        withContext(Dispatchers.Main) {
            if (currentReadyState != "open" && currentReadyState != "connecting") return@withContext

            currentReadyState = "closed"
            pendingStreamName = null

            // 1) 캡처해 두기 (cleanupConnection이 null로 만들어버려서)
            val savedConnection = connection
            val savedStream = stream

            // 2) listener 분리 + null 처리 후 즉시 이벤트 전달
            cleanupConnection()
            // The event is sent before the network teardown, which finishes later in closeJob.
            onDisconnect(emptyMap())

            // 3) 스트림/커넥션 정리는 별도 코루틴에서 수행하고, 다음 connect()가 closeJob을 기다립니다.
            closeJob = scope.launch(start = CoroutineStart.ATOMIC) {
                try {
                    DisconnectCleanup(savedStream, savedConnection, this@ExpoHaishinkitView).run()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to close connection: ${e.message}")
                }
            }
        }
    }

    // For failures, closes from the server and replaced streams: the stream and connection are
    // unregistered, closed and disposed at once, where disconnect leaves that to closeJob.
    private fun releaseConnection() {
        // DisconnectCleanup gets the current references first, because cleanupConnection then sets
        // them to null.
        DisconnectCleanup(stream, connection, this).run()
        cleanupConnection()
    }

    /**
     * Only detaches listeners and drops the references; closing is left to the caller.
     */
    private fun cleanupConnection() {
        stream?.removeEventListener(Event.RTMP_STATUS, streamEventListener)
        connection?.removeEventListener(Event.RTMP_STATUS, connectionEventListener)
        stream = null
        connection = null
    }
    
    /**
     * Any value other than "back", custom strings included, becomes "back".
     */
    suspend fun switchCamera() {
        withContext(Dispatchers.Main) {
            currentCamera = if (currentCamera == "back") "front" else "back"
            // As in setCamera, while video is muted the choice is applied on unmute.
            if (!isVideoMuted) attachCamera()
        }
    }
    
    /**
     * One map per reported camera, in CameraManager's order, with the same position strings that
     * setCamera matches.
     */
    fun getVideoSources(): List<Map<String, Any>> {
        return cameraInfoList.map { info ->
            mapOf(
                "id" to info.id,
                "name" to info.name,
                "position" to info.position
            )
        }
    }
    
    fun isStreaming(): Boolean {
        return currentReadyState == "open"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activeViews.add(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        activeViews.remove(this)
        // Detaching always means a full teardown; attaching again does not rebuild anything.
        cleanup()
    }

    /**
     * Only the code is read on the calling thread. Its handling is posted so that state changes
     * happen on the main thread along with the setters.
     */
    private val connectionEventListener = object : IEventListener {
        override fun handleEvent(event: Event) {
            val data = EventUtils.toMap(event)
            // Events that have no code are ignored.
            val code = data["code"]?.toString() ?: return

            mainHandler.post {
                when (code) {
                    RtmpConnection.Code.CONNECT_SUCCESS.rawValue -> {
                        // 연결 성공 시 대기 중인 스트림 이름으로 publish
                        pendingStreamName?.let { name ->
                            stream?.publish(name)
                        }
                    }
                    // All three failure codes release the stream and connection at once and report
                    // the raw code.
                    RtmpConnection.Code.CONNECT_FAILED.rawValue,
                    RtmpConnection.Code.CONNECT_REJECTED.rawValue,
                    RtmpConnection.Code.CONNECT_INVALID_APP.rawValue -> {
                        currentReadyState = "closed"
                        releaseConnection()
                        onConnectionFailed(mapOf("code" to code, "message" to "Connection failed: $code"))
                    }
                    RtmpConnection.Code.CONNECT_CLOSED.rawValue -> {
                        // In any other state, for example after disconnect set "closed", the close
                        // is ignored, so no second event is sent.
                        when (currentReadyState) {
                            "open", "closing" -> {
                                currentReadyState = "closed"
                                releaseConnection()
                                onDisconnect(emptyMap())
                            }
                            "connecting" -> {
                                currentReadyState = "closed"
                                releaseConnection()
                                onConnectionFailed(mapOf("code" to code, "message" to "Connection closed unexpectedly"))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern as the connection listener, but driven by stream-level codes.
     */
    private val streamEventListener = object : IEventListener {
        override fun handleEvent(event: Event) {
            val data = EventUtils.toMap(event)
            val code = data["code"]?.toString() ?: return

            mainHandler.post {
                when (code) {
                    RtmpStream.Code.PUBLISH_START.rawValue -> {
                        // The only place where the state becomes "open".
                        currentReadyState = "open"
                        onConnectionSuccess(emptyMap())
                    }
                    RtmpStream.Code.CONNECT_FAILED.rawValue,
                    RtmpStream.Code.CONNECT_REJECTED.rawValue,
                    RtmpStream.Code.PUBLISH_BAD_NAME.rawValue -> {
                        currentReadyState = "closed"
                        releaseConnection()
                        onConnectionFailed(mapOf("code" to code, "message" to "Stream error: $code"))
                    }
                    RtmpStream.Code.UNPUBLISH_SUCCESS.rawValue,
                    RtmpStream.Code.CONNECT_CLOSED.rawValue -> {
                        // During "connecting" these codes are ignored here; the connection
                        // listener handles closes in that state.
                        when (currentReadyState) {
                            "open", "closing" -> {
                                currentReadyState = "closed"
                                releaseConnection()
                                onDisconnect(emptyMap())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launched so that disconnect's withContext and teardown run in the view's scope.
     */
    internal fun handleActivityPaused() {
        // 스트리밍 중이면 연결을 끊습니다.
        if (currentReadyState == "open" || currentReadyState == "connecting") {
            scope.launch { disconnect() }
        }
    }

    /**
     * When muted, the placeholder is attached again only if missing. When unmuted, clearing the id
     * forces a fresh Camera2Source even for the same position.
     */
    internal fun handleActivityResumed() {
        scope.launch {
            videoSourceMutex.withLock {
                if (isVideoMuted) {
                    if (!isPlaceholderAttached) attachPlaceholderVideo()
                } else {
                    currentCameraId = null
                    attachCameraInternal()
                }
            }
        }
    }

    /**
     * Order: stop display callbacks, cancel the scope, release the placeholder sources, detach the
     * stream from listeners and mixer, close and dispose the RTMP objects, then dispose the mixer.
     */
    private fun cleanup() {
        displayManager.unregisterDisplayListener(displayListener)
        // Cancel comes first so pending attach coroutines do not touch released sources. A pending
        // close still runs, as it was started atomically. A cancelled scope never runs later
        // launches, so this view cannot restart capture after cleanup.
        scope.cancel()
        imageVideoSource?.stopRendering()
        placeholderSource?.release()
        placeholderSource = null
        imageVideoSource = null
        isPlaceholderAttached = false
        // Listeners come off before close, so status codes raised by closing reach no handler.
        stream?.removeEventListener(Event.RTMP_STATUS, streamEventListener)
        connection?.removeEventListener(Event.RTMP_STATUS, connectionEventListener)
        // The stream is unregistered from the mixer before it is closed and disposed.
        stream?.let { mixer?.unregisterOutput(it) }
        stream?.close()
        connection?.close()
        stream?.dispose()
        connection?.dispose()
        stream = null
        connection = null
        camera = null
        // Disposed last, after its output and sources have been let go.
        mixer?.dispose()
        mixer = null
        hkView = null
        audioSource = null
    }
}
