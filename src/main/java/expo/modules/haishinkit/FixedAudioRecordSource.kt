package expo.modules.haishinkit

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.haishinkit.media.MediaMixer
import com.haishinkit.media.source.AudioSource
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Microphone source with a fixed channel layout and sample rate, both set before it is attached.
 * While attached it records 16-bit PCM with AudioRecord and hands each buffer to the mixer; while
 * muted the buffers are silence.
 */
class FixedAudioRecordSource(context: Context) : AudioSource {
    companion object {
        private const val TAG = "FixedAudioRecordSource"
        private const val DEFAULT_SAMPLE_RATE = 44100
    }

    private var channel = AudioFormat.CHANNEL_IN_MONO
    private var sampleRate = DEFAULT_SAMPLE_RATE

    @Volatile
    private var isMuted = false

    @Volatile
    private var isRunning = false
    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null

    fun setChannel(channel: Int) {
        this.channel = channel
    }

    fun setSampleRate(sampleRate: Int) {
        this.sampleRate = sampleRate
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    @SuppressLint("MissingPermission")
    override suspend fun open(mixer: MediaMixer): Result<Unit> = runCatching {
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        try {
            record.startRecording()
        } catch (e: Exception) {
            // The mixer keeps no source whose open failed, so close() never runs for this one.
            record.release()
            throw e
        }
        audioRecord = record
        isRunning = true
        recordThread = thread(isDaemon = true, name = TAG) {
            val buffer = ByteArray(bufferSize)
            while (isRunning) {
                val read = record.read(buffer, 0, bufferSize)
                if (read <= 0) break
                if (isMuted) buffer.fill(0, 0, read)
                mixer.append(ByteBuffer.wrap(buffer, 0, read))
            }
        }
    }

    override suspend fun close(): Result<Unit> = runCatching {
        isRunning = false
        audioRecord?.stop()
        recordThread?.join()
        audioRecord?.release()
        audioRecord = null
        recordThread = null
    }
}
