/*
 * Drives the module through ExpoHost under Robolectric, with a local ServerSocket as the server;
 * RtmpConnection only opens a TCP socket, so a successful connect means the socket connected. The
 * tests cover the definition, connect and disconnect events, profile-level codec options, camera
 * switching and mirroring, video and audio muting, the activity lifecycle and RTMP URL splitting.
 * Each test builds a view and then inspects its mixer's sources and outputs.
 */
package expo.modules.haishinkit

import android.graphics.Color
import android.media.MediaCodecInfo.CodecProfileLevel
import android.view.View
import com.haishinkit.codec.CodecOption
import com.haishinkit.media.MediaMixer
import com.haishinkit.media.source.Camera2Source
import com.haishinkit.rtmp.RtmpStream
import com.haishinkit.screen.ScreenObjectContainer
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpoHaishinkitModuleTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val host = ExpoHost()
    /**
     * Port 0 binds a free port, and the socket's backlog completes incoming connections even when
     * nothing calls accept().
     */
    private val server = ServerSocket(0)
    private val url = "rtmp://127.0.0.1:${server.localPort}/live/key"

    /**
     * "H264_High_4_0" is the raw value that the connect test expects to become the High profile
     * and Level 4 codec options.
     */
    private val videoSettings = mapOf(
        "resolution" to mapOf("width" to 1280, "height" to 720),
        "bitRate" to 2_000_000, "frameRate" to 30, "frameInterval" to 2, "profileLevel" to "H264_High_4_0"
    )
    private val audioSettings = mapOf("bitRate" to 128_000, "sampleRate" to 44_100, "channels" to 1)

    @After
    fun tearDown() {
        server.close()
        // Clears the microphone provider set by mutingAudioSendsSilence so it does not carry over
        // into later tests.
        ShadowAudioRecord.clearSource()
    }

    private fun streamingView(settings: Map<String, Any?> = videoSettings): ExpoHaishinkitView =
        host.createView(mapOf("videoSettings" to settings, "audioSettings" to audioSettings))

    /**
     * single() fails when connect has registered no RtmpStream output, or more than one.
     */
    private fun stream(view: ExpoHaishinkitView) = view.mixer!!.outputs.filterIsInstance<RtmpStream>().single()

    /**
     * The cast fails while a placeholder ImageVideoSource holds track 0.
     */
    private fun cameraSource(view: ExpoHaishinkitView) = view.mixer!!.videoSources[0] as Camera2Source

    /** The audio buffers that the view's mixer hands on from now on. */
    private fun audioOf(view: ExpoHaishinkitView) = CopyOnWriteArrayList<ByteArray>().also { received ->
        view.mixer!!.registerOutput(object : MediaMixer.Output {
            // The mixer hands each output a duplicate, so reading it moves only that copy; the
            // bytes are copied because FixedAudioRecordSource reuses one array for every read.
            override fun append(audio: ByteBuffer) {
                received += ByteArray(audio.remaining()).also { audio.get(it) }
            }
        })
    }

    @Test
    fun definitionNamesTheModuleAndListsTheCameras() {
        assertEquals("ExpoHaishinkit", host.definition.name)
        // The two entries match the cameras ExpoHost registers: "0" facing back and "1" facing
        // front.
        assertEquals(
            listOf(
                mapOf("id" to "0", "name" to "Back Camera", "position" to "back"),
                mapOf("id" to "1", "name" to "Front Camera", "position" to "front"),
            ),
            host.call("getVideoSources"),
        )
    }

    @Test
    fun connectToListeningServerSucceedsAndPublishesWithTheProfileLevel() {
        val view = streamingView()
        host.call("connect", view, url)
        host.awaitEvent("onConnectionSuccess")
        assertEquals(
            listOf(CodecOption("profile", CodecProfileLevel.AVCProfileHigh), CodecOption("level", CodecProfileLevel.AVCLevel4)),
            stream(view).videoSetting.options,
        )
        // The server socket stays open, so no onDisconnect or failure follows the success.
        assertEquals(listOf("onConnectionSuccess"), host.events.map { it.first })
    }

    @Test
    fun profileLevelIsLookedUpByRawValueOnly() {
        // "h264High40" is not in the raw form and "H264_High_9_9" has no entry; both give empty
        // options, yet a stream is still created.
        for (profileLevel in listOf("h264High40", "H264_High_9_9")) {
            val view = streamingView(videoSettings + ("profileLevel" to profileLevel))
            host.call("connect", view, url)
            assertEquals(emptyList<CodecOption>(), stream(view).videoSetting.options)
        }
    }

    @Test
    fun connectToClosedPortFailsWithTheConnectionCode() {
        // The port is bound and at once released, so nothing should be listening; the refused
        // socket reports NetConnection.Connect.Failed, which the event passes on.
        val closedPort = ServerSocket(0).use { it.localPort }
        val view = streamingView()
        host.call("connect", view, "rtmp://127.0.0.1:$closedPort/live/key")
        assertEquals("NetConnection.Connect.Failed", host.awaitEvent("onConnectionFailed")["code"])
        // A failed connect leaves no stream registered as an output.
        assertEquals(emptyList<MediaMixer.Output>(), view.mixer!!.outputs)
    }

    @Test
    fun connectWithoutSettingsFailsWithConnectionError() {
        // Without videoSettings or audioSettings, connect fails with the module's own code rather
        // than an RTMP one.
        val view = host.createView(emptyMap())
        host.call("connect", view, url)
        assertEquals("CONNECTION_ERROR", host.awaitEvent("onConnectionFailed")["code"])
    }

    @Test
    fun disconnectClosesOnceAndConnectWorksAgain() {
        val view = streamingView()
        host.call("connect", view, url)
        // Accepting gives the test the server's end, so it can see the view close its socket.
        val peer = server.accept()
        host.awaitEvent("onConnectionSuccess")

        host.call("disconnect", view)
        host.awaitEvent("onDisconnect")
        assertEquals(-1, peer.getInputStream().read())
        // A second disconnect on a view that is already disconnected must not send another
        // onDisconnect.
        host.call("disconnect", view)
        assertEquals(1, host.events.count { it.first == "onDisconnect" })

        // The first onConnectionSuccess is already in the list, so the wait starts after the
        // current count.
        val count = host.events.size
        host.call("connect", view, url)
        host.awaitEvent("onConnectionSuccess", count)
        // Reconnecting leaves a single output, not the old stream beside the new one.
        assertEquals(1, view.mixer!!.outputs.size)
    }

    @Test
    fun peerClosingTheConnectionDisconnects() {
        val view = streamingView()
        host.call("connect", view, url)
        // Closing the peer ends RtmpConnection's read loop, which reports Closed; the view turns
        // that into onDisconnect and drops its stream output.
        server.accept().use { host.awaitEvent("onConnectionSuccess") }
        host.awaitEvent("onDisconnect")
        assertEquals(emptyList<MediaMixer.Output>(), view.mixer!!.outputs)
    }

    @Test
    fun detachingRightAfterDisconnectStillClosesTheConnection() {
        val view = streamingView()
        host.call("connect", view, url)
        val peer = server.accept().apply { soTimeout = 10_000 }
        host.awaitEvent("onConnectionSuccess")
        // Both calls run in one coroutine on the main thread, so the view leaves the window right
        // after disconnect returns; the 10 s soTimeout makes a read that hangs throw instead of
        // returning -1.
        CoroutineScope(Dispatchers.Main).launch {
            view.disconnect()
            host.activity.setContentView(View(host.activity))
        }
        // A condition that is always false just pumps the main looper for the full 500 ms.
        host.idleUntil(500) { false }
        assertEquals(-1, peer.getInputStream().read())
    }

    @Test
    fun mutingVideoShowsThePlaceholderImageAndUnmutingTheCamera() {
        val image = BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB)
        // 0xFF0000 is pure red, so the scaled placeholder should read as Color.RED.
        for (x in 0 until 100) for (y in 0 until 100) image.setRGB(x, y, 0xFF0000)
        val file = File(folder.root, "placeholder.png").also { ImageIO.write(image, "png", it) }
        val view = streamingView()
        host.setProp(view, "placeholderImageUrl", file.toURI().toString())
        val camera = cameraSource(view)

        host.setProp(view, "isVideoMuted", true)
        // The placeholder loads asynchronously, so the test waits until track 0 holds an
        // ImageVideoSource whose centre pixel is red.
        assertTrue(host.idleUntil { (view.mixer!!.videoSources[0] as? ImageVideoSource)?.bitmap?.getPixel(640, 360) == Color.RED })
        val frame = (view.mixer!!.videoSources[0] as ImageVideoSource).bitmap!!
        // 100x100 fits 1280x720 as 720x720 in the middle, between black bands.
        assertEquals(listOf(1280, 720), listOf(frame.width, frame.height))
        // The bands are (1280 - 720) / 2 = 280 pixels wide, so x=270 falls in the left band and
        // x=290 in the image.
        assertEquals(Color.BLACK, frame.getPixel(270, 360))
        assertEquals(Color.RED, frame.getPixel(290, 360))

        // A camera switched while muted is only opened on unmute.
        CoroutineScope(Dispatchers.Main).launch { view.switchCamera() }
        host.idleUntil(200) { false }
        assertTrue(view.mixer!!.videoSources[0] is ImageVideoSource)

        host.setProp(view, "isVideoMuted", false)
        assertTrue(host.idleUntil { view.mixer!!.videoSources[0] is Camera2Source })
        // Unmuting attaches a new Camera2Source for camera "1" instead of reattaching the one it
        // had before muting.
        assertNotSame(camera, cameraSource(view))
        assertEquals("1", cameraSource(view).cameraId)
    }

    @Test
    fun frontCameraVideoIsMirroredAndBackCameraIsNot() {
        val view = streamingView()
        val back = cameraSource(view)
        assertEquals("0", back.cameraId)
        // matrix[0] is the horizontal scale: 1 for the back camera, -1 once the front camera is
        // mirrored.
        assertEquals(1f, back.video.matrix[0])

        host.setProp(view, "camera", "front")
        assertTrue(host.idleUntil { cameraSource(view).cameraId == "1" })
        val front = cameraSource(view).video
        assertTrue(front is MirroredVideoScreenObject)
        assertEquals(-1f, front.matrix[0])
        // The screen's children were swapped for a list that may change while it is walked.
        val children = ScreenObjectContainer::class.java.getDeclaredField("children").apply { isAccessible = true }
        assertTrue(children.get(view.mixer!!.screen) is CopyOnWriteArrayList<*>)
    }

    @Test
    fun mutingAudioSendsSilence() {
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            // Each read fills the buffer with 7s and sleeps 5 ms, so reads come at a steady pace
            // instead of spinning.
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                audioData.fill(7, offset, offset + size)
                Thread.sleep(5)
                return size
            }
        }
        // The provider is set before the view exists, so the AudioRecord that the view's
        // microphone source creates reads from it.
        ShadowAudioRecord.setSourceProvider { microphone }
        val view = streamingView()
        val received = audioOf(view)
        assertTrue(host.idleUntil { received.any { it.isNotEmpty() && it.all { byte -> byte == 7.toByte() } } })

        host.setProp(view, "isAudioMuted", true)
        // Buffers already read before the mute took effect are drained for 50 ms and then cleared,
        // so only muted buffers get checked.
        host.idleUntil(50) { false }
        received.clear()
        assertTrue(host.idleUntil { received.size > 2 })
        assertTrue(received.all { buffer -> buffer.all { it == 0.toByte() } })

        // Muted before the mixer creates the microphone source.
        val mutedFirst = audioOf(host.createView(mapOf("isAudioMuted" to true, "audioSettings" to audioSettings)))
        assertTrue(host.idleUntil { mutedFirst.size > 2 })
        assertTrue(mutedFirst.all { buffer -> buffer.all { it == 0.toByte() } })
    }

    @Test
    fun backgroundDisconnectsAndForegroundReopensTheCamera() {
        val view = streamingView()
        host.call("connect", view, url)
        host.awaitEvent("onConnectionSuccess")
        val camera = cameraSource(view)

        // Pausing and stopping the activity and then running the module's background hook ends the
        // live connection.
        host.background()
        host.awaitEvent("onDisconnect")
        host.foreground()
        // Coming back to the foreground attaches a fresh camera source, which is detected by
        // identity.
        assertTrue(host.idleUntil { cameraSource(view) !== camera })
    }

    @Test
    fun rtmpUrlSplitsIntoAppAndStreamKey() {
        val view = host.createView(emptyMap())
        // parseRtmpUrl is private, so it is reached by reflection with its single String
        // parameter.
        val parse = ExpoHaishinkitView::class.java.getDeclaredMethod("parseRtmpUrl", String::class.java)
            .apply { isAccessible = true }
        // The last path segment is the stream key and the rest is the app URL; a URL with a single
        // segment uses that segment for both.
        val cases = mapOf(
            "rtmp://127.0.0.1:1935/live/key" to Pair("rtmp://127.0.0.1:1935/live", "key"),
            "rtmp://example.com/live-app/stream-key" to Pair("rtmp://example.com/live-app", "stream-key"),
            "rtmp://example.com/a/b/key" to Pair("rtmp://example.com/a/b", "key"),
            "rtmp://example.com/live" to Pair("rtmp://example.com/live", "live"),
        )
        // Each URL is passed as the assertion message, so a failure names its case.
        cases.forEach { (url, expected) -> assertEquals(url, expected, parse.invoke(view, url)) }
    }
}
