package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * 前脚投影得到的世界坐标目标及其来源。
 */
data class StairFrontFootProjectionWorldTarget(
    val worldTarget: Vec3,
    val source: String,
)
