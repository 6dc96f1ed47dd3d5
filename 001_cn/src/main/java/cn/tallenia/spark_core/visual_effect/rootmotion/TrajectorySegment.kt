/*
 * One step of recorded root motion, giving raw and warped endpoints.
 */
package cn.tallenia.spark_core.visual_effect.rootmotion

import net.minecraft.world.phys.Vec3

data class TrajectorySegment(
    val rawStart: Vec3,
    val rawEnd: Vec3,
    val warpStart: Vec3,
    val warpEnd: Vec3,
    val warpActive: Boolean,
)
