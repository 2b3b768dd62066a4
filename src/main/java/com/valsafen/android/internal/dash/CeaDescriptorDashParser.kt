/*
 * Customizes Media3's DASH manifest parsing by overriding three builder hooks that the base parser
 * calls while it reads a manifest. Before accessibility descriptors reach the base adaptation-set
 * and format builders, any descriptor with one of the two CEA caption schemes has repeated
 * ';'-separated value parts removed, and all other descriptors pass through unchanged. The
 * presentation-description hook only replaces the suggested presentation delay and forwards every
 * other argument as given.
 */
package com.valsafen.android.internal.dash

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.dash.manifest.AdaptationSet
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.Descriptor
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.dash.manifest.ProgramInformation
import androidx.media3.exoplayer.dash.manifest.Representation
import androidx.media3.exoplayer.dash.manifest.ServiceDescriptionElement
import androidx.media3.exoplayer.dash.manifest.UtcTimingElement

/**
 * DASH manifest parser that removes repeated ';'-separated parameters from
 * CEA-608/CEA-708 accessibility descriptor values before Media3 builds
 * adaptation sets and formats from them.
 */
internal class CeaDescriptorDashParser : DashManifestParser() {

    /**
     * Only descriptors whose scheme matches one of these URIs exactly are rewritten; other
     * accessibility schemes are left untouched.
     */
    private companion object {
        private const val CEA_608_SCHEME_ID_URI = "urn:scte:dash:cc:cea-608:2015"
        private const val CEA_708_SCHEME_ID_URI = "urn:scte:dash:cc:cea-708:2015"
    }

    public override fun buildAdaptationSet(
        id: Long,
        contentType: Int,
        representations: List<Representation>,
        accessibilityDescriptors: MutableList<Descriptor>,
        essentialProperties: MutableList<Descriptor>,
        supplementalProperties: MutableList<Descriptor>
    ): AdaptationSet {
        // Normalization runs here at adaptation-set level and again in buildFormat at
        // representation level, so the set's descriptors and each format's descriptors both reach
        // Media3 deduplicated.
        return super.buildAdaptationSet(
            id,
            contentType,
            representations,
            accessibilityDescriptors.normalizeCeaDescriptors(),
            essentialProperties,
            supplementalProperties
        )
    }

    public override fun buildFormat(
        id: String?,
        label: String?,
        width: Int,
        height: Int,
        frameRate: Float,
        audioChannels: Int,
        audioSamplingRate: Int,
        bitrate: Int,
        language: String?,
        roleDescriptors: MutableList<Descriptor>,
        accessibilityDescriptors: MutableList<Descriptor>,
        codecs: String?,
        containerMimeType: String?,
        sampleMimeType: String?,
        essentialProperties: MutableList<Descriptor>,
        supplementalProperties: MutableList<Descriptor>
    ): Format {
        return super.buildFormat(
            id,
            label,
            width,
            height,
            frameRate,
            audioChannels,
            audioSamplingRate,
            bitrate,
            language,
            roleDescriptors,
            accessibilityDescriptors.normalizeCeaDescriptors(),
            codecs,
            containerMimeType,
            sampleMimeType,
            essentialProperties,
            supplementalProperties
        )
    }

    /**
     * For dynamic manifests without a suggested presentation delay, uses 1.5 times
     * the minimum buffer time, capped by the time shift buffer depth when it is set.
     */
    public override fun buildMediaPresentationDescription(
        availabilityStartTimeMs: Long,
        durationMs: Long,
        minBufferTimeMs: Long,
        dynamic: Boolean,
        minUpdatePeriodMs: Long,
        timeShiftBufferDepthMs: Long,
        suggestedPresentationDelayMs: Long,
        publishTimeMs: Long,
        programInformation: ProgramInformation?,
        utcTiming: UtcTimingElement?,
        serviceDescription: ServiceDescriptionElement?,
        location: Uri?,
        periods: MutableList<Period>
    ): DashManifest {
        // Example: a live manifest with minBufferTime 4000 ms and no suggested delay gets 6000 ms,
        // or 5000 ms if the time shift buffer depth is 5000 ms. Static manifests, or an unset
        // minBufferTime, keep the manifest's own value, which may itself be C.TIME_UNSET.
        val effectiveSpdMs =
            if (dynamic &&
                suggestedPresentationDelayMs == C.TIME_UNSET &&
                minBufferTimeMs != C.TIME_UNSET
            ) {
                // Multiplying before dividing keeps precision for odd values: 1001 ms gives 1501
                // ms, while halving first would give 1500 ms.
                val derivedDelayMs = (minBufferTimeMs * 3L) / 2L
                if (timeShiftBufferDepthMs == C.TIME_UNSET) {
                    derivedDelayMs
                } else {
                    derivedDelayMs.coerceAtMost(timeShiftBufferDepthMs)
                }
            } else {
                suggestedPresentationDelayMs
            }

        return super.buildMediaPresentationDescription(
            availabilityStartTimeMs,
            durationMs,
            minBufferTimeMs,
            dynamic,
            minUpdatePeriodMs,
            timeShiftBufferDepthMs,
            effectiveSpdMs,
            publishTimeMs,
            programInformation,
            utcTiming,
            serviceDescription,
            location,
            periods
        )
    }

    /**
     * Returns the receiver itself when the value is null or has no repeated parts, so unchanged
     * descriptors keep their identity. Otherwise it builds a new Descriptor with the same scheme
     * and id. distinct keeps the first occurrence in order, so "a;b;a" becomes "a;b". Empty parts
     * count as well, so "a;;" becomes "a;".
     */
    fun Descriptor.deduplicateCeaValue(): Descriptor {
        val value = value ?: return this
        val parts = value.split(';')
        val distinctParts = parts.distinct()
        if (distinctParts.size == parts.size) {
            return this
        }
        return Descriptor(schemeIdUri, distinctParts.joinToString(";"), id)
    }

    /**
     * Returns a new list with the same length and order, and non-CEA descriptors are the same
     * instances as in the input.
     */
    fun List<Descriptor>.normalizeCeaDescriptors(): List<Descriptor> {
        return map { descriptor ->
            when (descriptor.schemeIdUri) {
                CEA_608_SCHEME_ID_URI,
                CEA_708_SCHEME_ID_URI -> descriptor.deduplicateCeaValue()
                else -> descriptor
            }
        }
    }
}
