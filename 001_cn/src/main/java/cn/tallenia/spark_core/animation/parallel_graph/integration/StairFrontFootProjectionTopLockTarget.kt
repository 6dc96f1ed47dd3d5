package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * 前脚顶部锁定的世界目标与投影点，以及各自的来源。
 */
internal data class StairFrontFootProjectionTopLockTarget(
    val worldTarget: Vec3,
    val projectionWorld: Vec3,
    val projectionSource: String,
    val targetSource: String,
)
