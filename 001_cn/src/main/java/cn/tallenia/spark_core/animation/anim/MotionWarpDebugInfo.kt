/*
 * Holds a motion warp's current position, target before and after clamping, path points and
 * optional hit data for debugging.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.world.phys.Vec3

data class MotionWarpDebugInfo(
    val targetName: String,
    val currentPos: Vec3,
    val targetPosBeforeClamp: Vec3,
    val targetPosAfterClamp: Vec3,
    val pathPointsWorld: List<Vec3> = emptyList(),
    val hitFraction: Double? = null,
    val hitNormal: Vec3? = null,
    val tick: Int = 0
)
