/*
 * Holds one scored target position with its optional surface hit; walkable takes the surface's
 * flag, or true when there is no surface.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

data class CandidateData(
    val target: Vec3 = Vec3.ZERO,
    val surface: SurfaceHitData? = null,
    val score: Float = 0f,
    val reason: String = "",
    val walkable: Boolean = surface?.walkable ?: true,
    val clearance: Boolean = true,
    val heightDelta: Double = 0.0,
    val signature: String = "",
    val metadata: Map<String, Any?> = emptyMap(),
)
