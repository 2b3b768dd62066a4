// Stand-in for HaishinKit (com.haishinkit), which these registries do not serve: the encoder
// settings that a stream keeps. The stand-in encodes nothing.
package com.haishinkit.codec

import com.haishinkit.graphics.VideoGravity

data class CodecOption(val key: String, val value: Any?)

class VideoCodecSetting {
    var width = 0
    var height = 0
    var bitRate = 0
    var frameRate = 0
    var IFrameInterval = 0
    var videoGravity = VideoGravity.RESIZE_ASPECT_FILL
    var options: List<CodecOption> = emptyList()
}

class AudioCodecSetting {
    var bitRate = 0
    var sampleRate = 0
    var channelCount = 0
}
