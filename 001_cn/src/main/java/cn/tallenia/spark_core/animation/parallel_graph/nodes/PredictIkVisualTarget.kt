/*
 * Holds a world-space IK target with an optional surface normal, a progress value, a source label
 * and two flags.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

data class PredictIkVisualTarget(
    val worldPosition: Vec3,
    val normalWorld: Vec3?,
    val progress: Float,
    val source: String,
    val lockPlanarPosition: Boolean = false,
    val ignoreRestrictedSide: Boolean = false
)
