// Stand-in for HaishinKit (com.haishinkit): the RTMP stream. It keeps its encoder settings and
// reports publishing on an open connection; it encodes and sends no media.
package com.haishinkit.rtmp

import android.content.Context
import com.haishinkit.codec.AudioCodecSetting
import com.haishinkit.codec.VideoCodecSetting
import com.haishinkit.media.MediaMixer
import com.haishinkit.rtmp.event.Event
import com.haishinkit.rtmp.event.EventDispatcher
import java.nio.ByteBuffer

class RtmpStream(context: Context, private val connection: RtmpConnection) :
    EventDispatcher(), MediaMixer.Output {
    enum class Code(val rawValue: String) {
        PUBLISH_START("NetStream.Publish.Start"),
        CONNECT_FAILED("NetStream.Connect.Failed"),
        CONNECT_REJECTED("NetStream.Connect.Rejected"),
        PUBLISH_BAD_NAME("NetStream.Publish.BadName"),
        UNPUBLISH_SUCCESS("NetStream.Unpublish.Success"),
        CONNECT_CLOSED("NetStream.Connect.Closed"),
    }

    val videoSetting = VideoCodecSetting()
    val audioSetting = AudioCodecSetting()

    /** Dispatches PUBLISH_START when the connection is open; otherwise nothing happens. */
    fun publish(name: String) {
        if (connection.isConnected) {
            dispatchEventWith(Event.RTMP_STATUS, mapOf("code" to Code.PUBLISH_START.rawValue))
        }
    }

    /** The mixer's audio; the stand-in sends none of it. */
    override fun append(audio: ByteBuffer) = Unit

    fun close() = Unit

    fun dispose() = removeAllListeners()
}
