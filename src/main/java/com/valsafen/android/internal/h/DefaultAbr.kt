/*
 * Stores the target buffer and strategy in plain fields with no side effects. By default the
 * target buffer is 20 and the strategy comes from an unconfigured builder.
 */
package com.valsafen.android.internal.h

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

internal class DefaultAbr @JvmOverloads constructor(
        private var targetBuffer: Int = 20,
        private var abrStrategy: AbrStrategyConfiguration = AbrStrategyConfiguration.Builder().build()
) : Abr {
    override fun getTargetBuffer(): Int = targetBuffer

    override fun setTargetBuffer(targetBuffer: Int) {
        this.targetBuffer = targetBuffer
    }

    override fun getAbrStrategy(): AbrStrategyConfiguration = abrStrategy

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {
        abrStrategy = abrStrategyConfiguration
    }
}
