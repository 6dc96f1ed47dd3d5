package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * 单个末端效应器的支持接触信息。
 */
data class SupportContactData(
    val effectorId: String = "",
    val position: Vec3 = Vec3.ZERO,
    val normal: Vec3? = null,
    val grounded: Boolean = true,
    val weight: Float = 1f,
    val metadata: Map<String, Any> = emptyMap()
)
