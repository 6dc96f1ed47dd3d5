/*
 * Immutable capsule geometry record in which every field defaults to zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * height defaults to maxY - minY when not passed (minY 1.0, maxY 3.0 gives 2.0).
 */
data class CapsuleSnapshot(
    val center: Vec3 = Vec3.ZERO,
    val minY: Double = 0.0,
    val maxY: Double = 0.0,
    val radius: Double = 0.0,
    val halfHeight: Double = 0.0,
    val halfExtents: Vec3 = Vec3.ZERO,
    val stepHeight: Double = 0.0,
    val height: Double = maxY - minY
)
