/*
 * Exposes an AbrControllerBridge through the public Abr interface. Target buffer reads and writes
 * go straight to the bridge. Reading the strategy builds a new AbrStrategyConfiguration from the
 * bridge's strategy type and optional initial bitrate. Writing it converts the type back and
 * passes on only the metadata's bitrate.
 */
package com.valsafen.android.internal.h

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyMetadata
import com.valsafen.android.api.abr.AbrStrategyType
import com.valsafen.android.core.player.abr.AbrControllerBridge

internal class AbrControllerAdapter(private val abrController: AbrControllerBridge) : Abr {
    override fun getTargetBuffer(): Int = abrController.targetBuffer

    override fun setTargetBuffer(value: Int) {
        abrController.targetBuffer = value
    }

    override fun getAbrStrategy(): AbrStrategyConfiguration {
        val configBuilder = AbrStrategyConfiguration.Builder()
        configBuilder.setType(toAbrStrategyType(abrController.strategyType))
        // Metadata is set only when the bridge reports an initial bitrate; otherwise the builder's
        // default metadata is kept.
        buildInitialMetadata()?.let { configBuilder.setMetadata(it) }
        return configBuilder.build()
    }

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {
        // A configuration without metadata sends a null bitrate to the bridge.
        abrController.setAbrStrategy(
            toBridgeStrategyType(abrStrategyConfiguration.type),
            abrStrategyConfiguration.metadata?.bitrate
        )
    }

    /**
     * Returns null when the bridge has no initial bitrate.
     */
    fun buildInitialMetadata(): AbrStrategyMetadata? {
        return abrController.initialBitrate?.let {
            val m = AbrStrategyMetadata.Builder()
            m.setBitrate(it)
            return m.build()
        }
    }

    /**
     * QUALITY and PERFORMANCE map one to one; any other bridge type, such as BANDWIDTH, becomes
     * BANDWIDTH.
     */
    fun toAbrStrategyType(type: AbrControllerBridge.StrategyType): AbrStrategyType {
        return when (type) {
            AbrControllerBridge.StrategyType.QUALITY -> AbrStrategyType.QUALITY
            AbrControllerBridge.StrategyType.PERFORMANCE -> AbrStrategyType.PERFORMANCE
            else -> AbrStrategyType.BANDWIDTH
        }
    }

    /**
     * This mirrors toAbrStrategyType, so a round trip keeps QUALITY, PERFORMANCE and BANDWIDTH
     * unchanged.
     */
    fun toBridgeStrategyType(type: AbrStrategyType): AbrControllerBridge.StrategyType {
        return when (type) {
            AbrStrategyType.QUALITY -> AbrControllerBridge.StrategyType.QUALITY
            AbrStrategyType.PERFORMANCE -> AbrControllerBridge.StrategyType.PERFORMANCE
            else -> AbrControllerBridge.StrategyType.BANDWIDTH
        }
    }
}
