package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * Debug 线条数据
 * 
 * @property start 起点
 * @property end 终点
 * @property color 颜色
 */
data class DebugLineData(
    val start: Vec3 = Vec3.ZERO,
    val end: Vec3 = Vec3.ZERO,
    val color: Int = 0xFFFFFFFF.toInt()
)
