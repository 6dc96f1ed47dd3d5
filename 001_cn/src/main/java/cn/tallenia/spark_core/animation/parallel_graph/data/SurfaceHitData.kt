/*
 * Holds one surface hit as immutable data, defaulting to a walkable, upward-facing hit at the
 * origin.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * supportY defaults to position.y, e.g. a position at y 64.0 gives supportY 64.0 unless another
 * value is passed.
 */
data class SurfaceHitData(
    val position: Vec3 = Vec3.ZERO,
    val normal: Vec3 = Vec3(0.0, 1.0, 0.0),
    val distance: Double = 0.0,
    val walkable: Boolean = true,
    val supportY: Double = position.y,
    val material: String? = null,
    val metadata: Map<String, Any> = emptyMap()
)
