package com.valsafen.android.internal.datasource

import android.os.Bundle
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

/**
 * Carries a source and its side-loaded text tracks through a MediaItem's extras Bundle. Each value
 * is stored as a JSON string.
 */
class SourceBundle(
    val typedSource: TypedSource,
    val textTracks: List<TextTrackDescription>
) {
    /**
     * Transform the current instance of {@link SourceBundle} into an {@link Bundle} instance
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("typedSource", ValsaFenSerializer.toJson(typedSource))
        // The list is copied into an ArrayList because putStringArrayList requires one.
        bundle.putStringArrayList("textTracks", ArrayList(textTracks.map {
            ValsaFenSerializer.toJson(it)
        }))

        return bundle
    }

    companion object {

        /**
         * Transform the contents of an {@link Bundle} into an instance of type {@link SourceBundle}
         */
        fun fromBundle(bundle: Bundle): SourceBundle {
            // checkNotNull throws IllegalStateException if either key is missing, so the Bundle
            // must have been written by toBundle.
            val typedSource = ValsaFenSerializer.fromJson(
                checkNotNull(bundle.getString("typedSource")), TypedSource::class.java
            )
            val textTracks = checkNotNull(bundle.getStringArrayList("textTracks")).mapTo(ArrayList()) {
                ValsaFenSerializer.fromJson(it, TextTrackDescription::class.java)
            }
            return SourceBundle(typedSource, textTracks)
        }
    }
}
