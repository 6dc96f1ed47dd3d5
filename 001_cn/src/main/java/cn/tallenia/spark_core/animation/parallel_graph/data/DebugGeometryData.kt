/*
 * Immutable bundle of debug points, lines and labels that share one color, lifetime and source
 * string.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * color is a packed Int that defaults to all bits set; the lifetime defaults to zero seconds.
 */
data class DebugGeometryData(
    val points: List<Vec3> = emptyList(),
    val lines: List<DebugLineData> = emptyList(),
    val labels: List<DebugLabelData> = emptyList(),
    val color: Int = 0xFFFFFFFF.toInt(),
    val lifetimeSeconds: Float = 0f,
    val source: String = ""
)
