package com.valsafen.android.internal.h

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.internal.datasource.Media3Player

/**
 * Counts pending track selection mutations on [player] while forwarding an
 * [AbrStrategyConfiguration] to [abr], and refreshes preloading when the target buffer changes.
 */
internal class PlayerAbr(private val player: Media3Player, private val abr:Abr) : Abr {
    override fun getAbrStrategy(): AbrStrategyConfiguration? = abr.abrStrategy

    /**
     * The strategy change runs inside MutationTracker.track, so it counts as a pending track
     * selection mutation on the player.
     */
    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) = MutationTracker.track(player) {
        abr.abrStrategy = abrStrategyConfiguration
    }

    override fun getTargetBuffer(): Int = abr.targetBuffer

    override fun setTargetBuffer(value: Int) {
        abr.targetBuffer = value
        // The buffer is stored before updatePreload, so the refresh sees the new target.
        player.updatePreload()
    }
}
