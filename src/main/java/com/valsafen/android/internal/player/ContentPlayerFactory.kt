/*
 * Declares how a player implementation is built and chosen: canPlaySource tests whether it handles
 * a source, createPlayer builds the player from the context, surface controller, config, lifecycle
 * tracker and network, and contentPlayerType identifies it.
 */
package com.valsafen.android.internal.player

import android.content.Context
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.contentplayer.ContentPlayerType
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.surface.VideoSurfaceController

internal interface ContentPlayerFactory {
    /**
     * The nullable return lets an implementation build no player, so callers must handle null.
     */
    fun createPlayer(
        context: Context,
        viewsHolder: VideoSurfaceController?,
        config: ValsaFenConfig,
        lifecycleManager: AppLifecycleTracker,
        network: DefaultNetwork
    ): ContentPlayer?

    fun canPlaySource(source: SourceDescription): Boolean

    val contentPlayerType: ContentPlayerType
}
