/*
 * Decides whether playback should fall back to HLS because the device's AVC video decoder is on a
 * block list.
 */
package com.valsafen.android.internal.distribution

import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.settings.DecoderType

class FireTvDecoderCheck (context: Context){
    /**
     * The decoder lookup is deferred until first use.
     */
    private val currentDecoder: String? by lazy {
        ValsaFenGlobal.getSharedInstance(context).playbackSettings.getDecoderName(DecoderType.VIDEO, "video/avc", false)
    }
    private val blackListedDecoders = listOf("OMX.MTK.VIDEO.DECODER.AVC")
    /**
     * Evaluated once, at construction.
     */
    private val isFireTvDevice = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    /**
     * Returns true only when a decoder name was found, that name is listed, and the device reports
     * the system feature.
     */
    fun shouldFallBackToHls(): Boolean{
        return !currentDecoder.isNullOrEmpty()
                && blackListedDecoders.contains(currentDecoder)
                && isFireTvDevice
    }

    fun getCurrentDecoderName(): String? {
       return currentDecoder
    }
}
