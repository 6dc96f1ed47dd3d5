package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * 下楼路径的几何量：
 * - [upperStart]：上方当前台阶起点；
 * - [upperEdge]：上方当前台阶边缘；
 * - [lowerTarget]：下方台阶目标点；
 * - [upperSegmentProgress]：当前位置在上方当前台阶段内的沿向进度。
 */
internal data class StairDescentTakeoverPathGeometry(
    val upperStart: Vec3,
    val upperEdge: Vec3,
    val lowerTarget: Vec3,
    val upperSegmentProgress: Float,
)
