/*
 * Describes one detected step: its height, edge distance (NaN when unset) and optional edge and
 * top-surface world points.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import net.minecraft.world.phys.Vec3

data class StairProbeDetectedStep(
    val stepHeight: Float = 0f,
    val edgeDistance: Double = Double.NaN,
    val edgeWorld: Vec3? = null,
    val topSurfaceWorld: Vec3? = null
)
