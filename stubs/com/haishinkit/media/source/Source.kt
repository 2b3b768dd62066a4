// Stand-in for HaishinKit (com.haishinkit): what the mixer attaches, and the device camera.
package com.haishinkit.media.source

import android.content.Context
import android.view.Surface
import com.haishinkit.media.MediaMixer
import com.haishinkit.screen.VideoScreenObject

interface Source {
    suspend fun open(mixer: MediaMixer): Result<Unit>

    suspend fun close(): Result<Unit>
}

interface VideoSource : Source {
    val video: VideoScreenObject
}

/** A source that hands the mixer its audio with [MediaMixer.append]. */
interface AudioSource : Source

/** The device camera with the given id. The stand-in opens no camera and draws no frames. */
class Camera2Source(context: Context, val cameraId: String) :
    VideoSource, VideoScreenObject.OnSurfaceChangedListener {
    override val video: VideoScreenObject by lazy {
        VideoScreenObject().apply { listener = this@Camera2Source }
    }

    override suspend fun open(mixer: MediaMixer) = Result.success(Unit)

    override suspend fun close() = Result.success(Unit)

    override fun onSurfaceChanged(surface: Surface?) = Unit
}
