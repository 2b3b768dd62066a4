// createAnnotatedEnumSerializer is only published for generated serializer code.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.valsafen.android.internal.bandwidth

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

/**
 * Creates the serializer for [AvailableBandwidth.NetworkEffectiveType].
 */
internal object NetworkEffectiveTypeSerializer : () -> KSerializer<AvailableBandwidth.NetworkEffectiveType> {
  /**
   * Builds an enum serializer that maps the NetworkEffectiveType constants to the serial names
   * listed, matched by position to values() order, so reordering either the enum or this array
   * changes which name maps to which constant; no constant carries extra annotations.
   */
  override fun invoke(): KSerializer<AvailableBandwidth.NetworkEffectiveType> = createAnnotatedEnumSerializer(
    "com.valsafen.android.internal.upstream.AvailableBandwidth.NetworkEffectiveType",
    AvailableBandwidth.NetworkEffectiveType.values(),
    arrayOf("4g", "3g", "2g", "slow-2g", "default"),
    arrayOf(null, null, null, null, null),
    null,
  )
}
