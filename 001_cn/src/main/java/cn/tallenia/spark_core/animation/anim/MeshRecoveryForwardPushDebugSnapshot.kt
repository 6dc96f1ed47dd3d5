/*
 * Bundles consumed, remaining and queued world-space deltas plus ticks left of a forward push for
 * debugging.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.world.phys.Vec3

internal data class MeshRecoveryForwardPushDebugSnapshot(
    val consumedDeltaWorld: Vec3,
    val remainingDeltaWorld: Vec3,
    val remainingTicks: Int,
    val queuedTotalWorld: Vec3,
    val consumedTotalWorld: Vec3,
)
