/*
 * Continues ProgressivePlayer.setSource after the stored-path lookup: an error or a null result
 * loads the description unchanged with pathResolved false, while a found path replaces the first
 * typed source's src and loads with pathResolved true.
 */
package com.valsafen.android.internal.contentplayer

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.core.player.Callback
import com.valsafen.android.internal.util.ResultCallback

// Handle the result of persistentStorage.progressives.getPathWithKey.
class SourcePathCallback(
    private val typedSource: TypedSource,
    private val newSource: SourceDescription,
    private val player: ProgressivePlayer,
    private val callback: ResultCallback<Void?>?
) : Callback<String?> {
    override fun onError(errorCode: ErrorCode, message: String) {
        player.loadSource(newSource, false, callback)
    }

    override fun onSuccess(result: String?) {
        if (result == null) {
            player.loadSource(newSource, false, callback)
            return
        }
        val playSource = typedSource.copy(src = result as String)
        // Only the first entry is swapped; the rest of the list is copied as it is.
        val newSourcesList: List<TypedSource> = buildList(newSource.getSources().size) {
            addAll(newSource.sources)
            set(0, playSource)
        }
        val playSourceDescription = newSource.copy(sources = newSourcesList)
        player.loadSource(playSourceDescription, true, callback)
    }
}
