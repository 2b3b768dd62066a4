/*
 * Holds one default AbrStrategyConfiguration, built lazily on first request and returned as the
 * same instance to every later caller.
 */
package com.valsafen.android.internal.dummy

import com.valsafen.android.api.abr.AbrStrategyConfiguration

internal object DummyAbrStrategyHolder {
  private val dummyAbrStrategyConfiguration by lazy {
    AbrStrategyConfiguration.Builder().build()
  }

  @JvmStatic
  fun getDummyAbrStrategy(): AbrStrategyConfiguration {
    return dummyAbrStrategyConfiguration
  }
}
