package com.valsafen.android.internal.drm3

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Deserialized PSSH header data for Widevine protection systems.
 */
@OptIn(ExperimentalSerializationApi::class, ExperimentalStdlibApi::class)
@Serializable
internal data class WidevinePsshHeader(
    @ProtoNumber(2)
    val keyIds: List<ByteArray>,
) {
    companion object {
        /**
         * Deserialize PSSH header data from bytes and clean up key IDs to be in the expected format.
         */
        fun decodeFromByteArray(bytes: ByteArray): WidevinePsshHeader {
            // Parses the protobuf bytes first, then normalizes the key IDs below.
            val psshHeader = ProtoBuf.decodeFromByteArray<WidevinePsshHeader>(bytes)
            // Key IDs of an unexpected length are dropped rather than failing the decode, so the
            // result may hold fewer key IDs, or none.
            val keyIds = psshHeader.keyIds.mapNotNull { parseKeyId(it) }
            return psshHeader.copy(keyIds = keyIds)
        }

        /**
         * Normalizes a key ID: a 16-byte key ID is kept as it is, a 32-byte key ID is read as hex text and decoded,
         * and a key ID of any other length is dropped.
         */
        fun parseKeyId(keyId: ByteArray): ByteArray? =
            when (keyId.size) {
                16 -> keyId
                // 32 hex characters decode to 16 bytes; throws if the bytes are not valid hex
                // text.
                32 -> keyId.decodeToString().hexToByteArray()
                else -> null
            }
    }
}
