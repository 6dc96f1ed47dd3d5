package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * Pairs one IK target position expressed in both world space and component space.
 */
internal data class PredictIkResolvedVisualTarget(
    val worldTarget: Vec3,
    val componentTarget: Vec3,
)
