package com.valsafen.android.internal.text

import android.content.Context
import android.os.Looper
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import com.valsafen.android.internal.metadata2.CueMetadataDecoder.CueMetadataDecoderFactory
import kotlin.time.Duration.Companion.seconds

/**
 * A custom implementation of [DefaultRenderersFactory] that adds
 * thumbnail, timecode metadata and CEA text renderers.
 *
 * @param context The context of the application or the component.
 * @param outputMetadataEarly Determines whether metadata should be output earlier in the pipeline.
 *                            Defaults to `false`.
 */
internal class CustomRenderersFactory(context: Context, private val outputMetadataEarly: Boolean = false) : DefaultRenderersFactory(context) {

    /**
     * Builds and adds custom metadata renderers to the specified output list.
     *
     * @param context The context of the application or the component.
     * @param output A [MetadataOutput] instance where metadata will be delivered.
     * @param outputLooper The [Looper] used for metadata output delivery.
     * @param extensionRendererMode The renderer mode for extensions. See [ExtensionRendererMode].
     * @param out An `ArrayList` where the constructed renderers will be added.
     */
    override fun buildMetadataRenderers(context: Context, output: MetadataOutput, outputLooper: Looper, extensionRendererMode: Int, out: ArrayList<Renderer>) {
        // super is not called, so the default metadata renderer is not built. Renderers are added
        // in this order, so the thumbnail renderer comes before the timecode metadata renderer.
        // Cues that fall within 20 seconds of each other are the bookend threshold given to it.
        out.add(ThumbnailRenderer(output = output, outputLooper = outputLooper, decoderFactory = CueMetadataDecoderFactory, targetBuffer = 20.seconds))
        // Each build creates its own timecode factory, so no factory is shared between players.
        val timecodeDecoderFactory = TimecodeDecoderFactory()
        // outputMetadataEarly is passed through unchanged from the constructor.
        out.add(MetadataRenderer(output, outputLooper, timecodeDecoderFactory, outputMetadataEarly))
    }

    /**
     * Builds and adds custom text renderers to the specified output list.
     *
     * @param context The context of the application or the component.
     * @param output A [TextOutput] instance where text output will be delivered.
     * @param outputLooper The [Looper] used for text output delivery.
     * @param extensionRendererMode The renderer mode for extensions. See [ExtensionRendererMode].
     * @param out An `ArrayList` where the constructed renderers will be added.
     */
    override fun buildTextRenderers(context: Context, output: TextOutput, outputLooper: Looper, extensionRendererMode: Int, out: ArrayList<Renderer>) {
        // super is not called, so the default text renderer is replaced. Text tracks can only go
        // to this CEA renderer.
        out.add(CuesRenderer(output, outputLooper))
    }
}
