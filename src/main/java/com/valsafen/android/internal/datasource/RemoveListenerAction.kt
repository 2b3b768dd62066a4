/*
 * Detaches the tag listener's analytics listener from the player's ExoPlayer, undoing
 * AddListenerAction.
 */
package com.valsafen.android.internal.datasource

internal class RemoveListenerAction(private val player: Media3Player, private val tagListener: Media3Player.Media3TagListener) {
    operator fun invoke() {
        player.exoplayer.removeAnalyticsListener(tagListener.listener)
    }
}
