/*
 * Immutable record of one collision result, defaulting to an unblocked hit with fraction 1.0 and
 * zero vectors.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * Keeps both the requested and the clamped movement delta; metadata defaults to an empty map.
 */
data class CollisionHitData(
    val position: Vec3 = Vec3.ZERO,
    val normal: Vec3 = Vec3.ZERO,
    val distance: Double = 0.0,
    val fraction: Double = 1.0,
    val blocked: Boolean = false,
    val requestedDelta: Vec3 = Vec3.ZERO,
    val clampedDelta: Vec3 = Vec3.ZERO,
    val metadata: Map<String, Any> = emptyMap()
)
