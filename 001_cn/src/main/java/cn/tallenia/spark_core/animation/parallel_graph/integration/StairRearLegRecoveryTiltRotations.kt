package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * 左右后腿恢复时的倾斜旋转。
 */
data class StairRearLegRecoveryTiltRotations(
    val left: Vec3,
    val right: Vec3,
)
