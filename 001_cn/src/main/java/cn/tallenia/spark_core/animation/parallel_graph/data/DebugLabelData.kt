/*
 * Immutable text label at a world position.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * color uses the same all-bits-set default as DebugGeometryData.
 */
data class DebugLabelData(
    val position: Vec3 = Vec3.ZERO,
    val text: String = "",
    val color: Int = 0xFFFFFFFF.toInt()
)
