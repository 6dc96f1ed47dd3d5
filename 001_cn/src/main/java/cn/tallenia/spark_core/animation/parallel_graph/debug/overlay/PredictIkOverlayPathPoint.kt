/*
 * Holds one world-space path point and its normalized progress t.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.world.phys.Vec3

data class PredictIkOverlayPathPoint(
    val pointWorld: Vec3,
    val t: Float,
)
