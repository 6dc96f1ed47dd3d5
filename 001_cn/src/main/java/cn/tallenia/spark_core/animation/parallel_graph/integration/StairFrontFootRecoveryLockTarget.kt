package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * 前脚恢复锁定的世界坐标目标及其来源。
 */
data class StairFrontFootRecoveryLockTarget(
    val worldTarget: Vec3,
    val source: String,
)
