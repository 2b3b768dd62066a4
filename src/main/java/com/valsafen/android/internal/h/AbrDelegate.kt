package com.valsafen.android.internal.h

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

/**
 * An [com.valsafen.android.api.abr.Abr] which sends all commands to another abr.
 */
internal class AbrDelegate(context: Abr) : Abr {

    var currentContext: Abr = context
        set(newContext) {
            // Ignore if the new context is the same instance as the old one
            if (newContext === field) {
                return
            }

            // The copier runs while the old context is still held, before it is replaced. Calls
            // always reach whichever context is current at that moment.
            AbrCopier.copyFrom(newContext, field)
            field = newContext
        }

    override fun getTargetBuffer(): Int = currentContext.targetBuffer

    override fun setTargetBuffer(value: Int) {
        currentContext.targetBuffer = value
    }

    override fun getAbrStrategy(): AbrStrategyConfiguration = currentContext.abrStrategy

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {
        currentContext.abrStrategy = abrStrategyConfiguration
    }

}
