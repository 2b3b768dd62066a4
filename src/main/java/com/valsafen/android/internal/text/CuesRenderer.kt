package com.valsafen.android.internal.text

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer

/**
 * A [CuesRenderer] is responsible for rendering text tracks with CEA-608 or CEA-708 cues.
 *
 * This renderer delegates the rendering of text tracks to a [TextRenderer] that uses
 * [CeaDecoderFactory] to decode CEA-608/CEA-708 subtitle formats.
 *
 * @param output The [TextOutput] to which the rendered subtitles are sent.
 * @param outputLooper The [Looper] on which the output events are delivered.
 *
 * This class extends [DelegatingRenderer] and reports formats with the `x-media3-cues`
 * MIME type as an unsupported subtype; all other formats are checked by the delegate.
 */
internal class CuesRenderer(output: TextOutput, outputLooper: Looper) : DelegatingRenderer(TextRenderer(output, outputLooper, CeaDecoderFactory)) {

    /**
     * The player reads capabilities through this override, because getCapabilities in
     * DelegatingRenderer returns the wrapper.
     */
    override fun supportsFormat(format: Format): Int {
        when (format.sampleMimeType) {
            // Media3 cues are reported as an unsupported subtype whatever the delegate says, so
            // this renderer is not chosen for that format.
            MimeTypes.APPLICATION_MEDIA3_CUES -> {
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
            }
            else -> {
                return super.supportsFormat(format)
            }
        }
    }

}
