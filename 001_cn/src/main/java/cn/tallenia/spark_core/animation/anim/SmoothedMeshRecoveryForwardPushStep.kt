/*
 * One forward-push step: the world delta consumed now, the delta left over, and the ticks left.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.world.phys.Vec3

internal data class SmoothedMeshRecoveryForwardPushStep(
    val consumedDeltaWorld: Vec3,
    val remainingDeltaWorld: Vec3,
    val remainingTicks: Int
)
