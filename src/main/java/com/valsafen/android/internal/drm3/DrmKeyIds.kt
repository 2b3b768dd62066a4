/*
 * Collects content key IDs for one DRM scheme from the PSSH atoms in DRM init data, and reports
 * whether any Widevine scheme data is present. When an atom lists no key IDs, the key IDs are read
 * from its Widevine payload instead. Raw 16-byte key IDs become UUIDs through uuidFromBytes.
 */
package com.valsafen.android.internal.drm3

import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.extractor.mp4.PsshAtomUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

internal fun DrmInitData.getKeyIds(scheme: UUID): List<UUID> {
    val keyIds: MutableList<UUID> = mutableListOf()
    for (i in 0 until schemeDataCount) {
        val schemeData = get(i)
        // Entries for other schemes or without data are skipped, and atoms that fail to parse add
        // nothing, so the result can be empty.
        if (schemeData.uuid == scheme && schemeData.data != null) {
            val psshAtom = PsshAtomUtil.parsePsshAtom(schemeData.data!!)
            if (psshAtom != null) {
                // Fall back to parsing the scheme data when the atom lists no key IDs
                psshAtom.keyIds?.let {
                    keyIds.addAll(it)
                } ?: keyIds.addAll(psshAtom.keyIdsFromAtom())
            }
        }
    }
    return keyIds
}

internal fun DrmInitData.hasNonNullWidevineSchemaData(): Boolean {
    for (i in 0 until schemeDataCount) {
        val schemaData = get(i)
        if (schemaData.matches(C.WIDEVINE_UUID) && schemaData.hasData()) {
            return true
        }
    }
    return false
}

internal fun PsshAtomUtil.PsshAtom.keyIdsFromAtom(): List<UUID> {
    if (uuid != C.WIDEVINE_UUID) {
        // We can only parse Widevine Key IDs for now
        return emptyList()
    }
    val header = WidevinePsshHeader.decodeFromByteArray(schemeData)
    return header.keyIds.map {
        it.uuidFromBytes()
    }
}

/**
 * Reads the first 16 bytes as two big-endian longs (most significant half first). Extra bytes are
 * ignored, and fewer than 16 throw BufferUnderflowException.
 */
internal fun ByteArray.uuidFromBytes(): UUID {
    val bb = ByteBuffer.wrap(this)
    bb.order(ByteOrder.BIG_ENDIAN)
    return UUID(bb.getLong(), bb.getLong())
}
