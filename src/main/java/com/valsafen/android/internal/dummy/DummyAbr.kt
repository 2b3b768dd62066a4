/*
 * An Abr whose setters discard every value, always reporting the shared default strategy
 * configuration and a zero target buffer.
 */
package com.valsafen.android.internal.dummy

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

internal class DummyAbr : Abr {
    override var abrStrategy: AbrStrategyConfiguration
        get() = DummyAbrStrategyHolder.getDummyAbrStrategy()
        set(abrStrategyConfiguration) {}
    override var targetBuffer: Int
        get() = 0
        set(buffer) {}
}
