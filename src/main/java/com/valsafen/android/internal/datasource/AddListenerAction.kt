/*
 * Registers the tag listener's analytics listener on the player's ExoPlayer each time it is
 * invoked.
 */
package com.valsafen.android.internal.datasource

internal class AddListenerAction(private val player: Media3Player, private val tagListener: Media3Player.Media3TagListener) {
    operator fun invoke() {
        player.exoplayer.addAnalyticsListener(tagListener.listener)
    }
}
