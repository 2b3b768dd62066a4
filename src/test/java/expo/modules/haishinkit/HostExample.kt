/*
 * Runs the host end to end without asserting anything: it prints the module name and cameras,
 * creates a view whose props come from system properties, connects to rtmp.url, disconnects, then
 * moves the activity to the background and back. Every event that a view sends is printed as
 * ExpoHost records it. Between steps the main looper is pumped for a fixed time, so each step's
 * events can arrive before the next step starts.
 */
package expo.modules.haishinkit

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the Expo host's part and no more, on a Robolectric device.
 *
 *   mvn -q test -Dtest=HostExample -Drtmp.url=rtmp://127.0.0.1:1935/live/key
 *
 * Props come from system properties: camera, isVideoMuted, isAudioMuted, placeholderImageUrl,
 * video.width, video.height, video.bitRate, video.frameRate, video.frameInterval,
 * video.profileLevel, audio.bitRate, audio.sampleRate, audio.channels.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Every setting is read as a string, and a missing property takes the given default.
     */
    private fun prop(name: String, default: String) = System.getProperty(name, default)

    /**
     * A value that is not a number makes toInt throw, which ends the run.
     */
    private fun intProp(name: String, default: Int) = prop(name, default.toString()).toInt()

    @Test
    fun run() {
        val url = prop("rtmp.url", "rtmp://127.0.0.1:1935/live/key")
        val host = ExpoHost { name, payload -> println("event: $name $payload") }
        println("module: ${host.definition.name}")
        println("video sources: ${host.call("getVideoSources")}")

        // placeholderImageUrl has no default, so it is null when the property is unset; the
        // profile level defaults to "H264_Baseline_3_1".
        val view = host.createView(
            mapOf(
                "camera" to prop("camera", "back"),
                "isVideoMuted" to prop("isVideoMuted", "false").toBoolean(),
                "isAudioMuted" to prop("isAudioMuted", "false").toBoolean(),
                "videoSettings" to mapOf(
                    "resolution" to mapOf("width" to intProp("video.width", 1280), "height" to intProp("video.height", 720)),
                    "bitRate" to intProp("video.bitRate", 2_000_000),
                    "frameRate" to intProp("video.frameRate", 30),
                    "frameInterval" to intProp("video.frameInterval", 2),
                    "profileLevel" to prop("video.profileLevel", "H264_Baseline_3_1"),
                ),
                "audioSettings" to mapOf(
                    "bitRate" to intProp("audio.bitRate", 128_000),
                    "sampleRate" to intProp("audio.sampleRate", 44_100),
                    "channels" to intProp("audio.channels", 1),
                ),
                "placeholderImageUrl" to System.getProperty("placeholderImageUrl"),
            )
        )

        println("connect: $url")
        host.call("connect", view, url)
        // Waits up to 10 s for the first event, success or failure, and carries on in either case.
        host.idleUntil(10_000) { host.events.isNotEmpty() }
        println("disconnect")
        host.call("disconnect", view)
        // Pumps the looper for 1 s so that disconnect's events arrive before the activity goes to
        // the background.
        host.idleUntil(1_000) { false }
        println("background")
        host.background()
        println("foreground")
        host.foreground()
        // The final pump gives the foreground step time to reopen the camera before the run ends.
        host.idleUntil(1_000) { false }
    }
}
