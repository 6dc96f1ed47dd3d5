package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3

/**
 * 后脚锁定记忆：锁定的一侧与世界坐标目标。
 */
internal data class StairRearFootLockState(
    val side: String,
    val target: Vec3,
)
