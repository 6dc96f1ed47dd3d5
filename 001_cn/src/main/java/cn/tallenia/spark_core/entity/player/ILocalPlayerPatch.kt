package cn.tallenia.spark_core.entity.player

import net.minecraft.client.player.Input

/**
 * What the local player gains (by a mixin): the raw movement input saved before anything
 * rewrites it, and a switch that suppresses auto-jump.
 */
interface ILocalPlayerPatch {
    /**
     * Replaced with a fresh copy on each movement update, not edited in place.
     */
    var savedInput: Input
    var autoJumpSuppressed: Boolean
}
