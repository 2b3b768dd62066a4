// Stand-in for HaishinKit (com.haishinkit): the mixer. It attaches one source per track, opening
// the new one and closing the one it replaces, puts the video on its screen, and hands audio on
// to its registered outputs. It renders and encodes nothing.
package com.haishinkit.media

import android.content.Context
import com.haishinkit.media.source.AudioSource
import com.haishinkit.media.source.VideoSource
import com.haishinkit.screen.Renderer
import com.haishinkit.screen.ScreenObjectContainer
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

class MediaMixer(context: Context) {
    /** Where the mixer's audio goes, such as a stream. */
    interface Output {
        fun append(audio: ByteBuffer)
    }

    val screen = ScreenObjectContainer()
    val videoSources = mutableMapOf<Int, VideoSource>()
    val audioSources = mutableMapOf<Int, AudioSource>()
    val outputs = CopyOnWriteArrayList<Output>()
    private val renderer = object : Renderer {}

    suspend fun attachVideo(track: Int, source: VideoSource?): Result<Unit> {
        videoSources.remove(track)?.let {
            screen.removeChild(it.video)
            it.close()
        }
        source ?: return Result.success(Unit)
        return source.open(this).onSuccess {
            videoSources[track] = source
            screen.addChild(source.video)
            screen.layout(renderer)
        }
    }

    suspend fun attachAudio(track: Int, source: AudioSource?): Result<Unit> {
        audioSources.remove(track)?.close()
        source ?: return Result.success(Unit)
        return source.open(this).onSuccess { audioSources[track] = source }
    }

    /** Audio from a source, handed on to each output. */
    fun append(audio: ByteBuffer) {
        for (output in outputs) output.append(audio.duplicate())
    }

    fun registerOutput(output: Output) {
        outputs.addIfAbsent(output)
    }

    fun unregisterOutput(output: Output) {
        outputs.remove(output)
    }

    /** Closes every attached source. */
    fun dispose() = runBlocking {
        (videoSources.values + audioSources.values).forEach { it.close() }
        videoSources.clear()
        audioSources.clear()
        outputs.clear()
    }
}
