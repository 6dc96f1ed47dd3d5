/*
 * Holds the support segments found for an anchor and forward direction, alongside those two
 * inputs.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.predictik.SupportSegment
import net.minecraft.world.phys.Vec3

data class PredictIkSupportProfileResult(
    val anchorGround: Vec3,
    val forwardDirWorld: Vec3,
    val supports: List<SupportSegment>
)
